/*
 * Storage of situation maps and their calculated results, implemented by default with the Anorm
 * DAO.
 */
package Alerting.dao.itf

import Alerting.dao.AnormMapSituationDao
import Alerting.model.{MapSituation, MapSituationResult}
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormMapSituationDao])
trait MapSituationDao {
  def getAll: Seq[MapSituation]
  def get(id: Int): Option[MapSituation]
  /** Replaces the map's previous result. */
  def setResults(mapId: Int, results: Seq[MapSituationResult]): Int
}
