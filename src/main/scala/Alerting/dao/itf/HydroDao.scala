/*
 * Declares hydro alerting: checkMeasure tests a station against a threshold for a job, giving a
 * string and an optional measure. The event methods query, create and close alerts per station,
 * job and subject. Guice binds AnormHydroDao.
 */
package Alerting.dao.itf

import Alerting.dao.AnormHydroDao
import Alerting.model.Measure
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold

@ImplementedBy(classOf[AnormHydroDao])
trait HydroDao {
  def checkMeasure(hydroId: Int, jobId: Long, threshold: StationThreshold): (String, Option[Measure])
  def hasAlertEvent(hydroId: Int, jobId: Long, eventSubject: String): Boolean
  def createEvent(hydroId: Int, jobId: Long, eventSubject: String): Int
  def closeEvent(hydroId: Int, jobId: Long, eventSubject: String): Int
}
