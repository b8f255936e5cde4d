/*
 * Declares lookups of Facebook reference strings by pluvio, piezo or hydro id, with the hydro id a
 * Double. Bound to AnormContributorDao.
 */
package Alerting.dao.itf

import Alerting.dao.AnormContributorDao
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormContributorDao])
trait ContributorDao {
  def getRefFacebookPluvio(pluvioId: Int): Seq[String]
  def getRefFacebookPiezo(piezoId: Int): Seq[String]
  def getRefFacebookHydro(hydroId: Double): Seq[String]
}
