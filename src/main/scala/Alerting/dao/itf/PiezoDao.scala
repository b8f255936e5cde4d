/*
 * Declares piezo alerting with the same shape as the hydro one: a threshold check returning a
 * string and an optional measure, plus event lookup, creation and closing per station, job and
 * subject. Bound to AnormPiezoDao.
 */
package Alerting.dao.itf

import Alerting.dao.AnormPiezoDao
import Alerting.model.Measure
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold

@ImplementedBy(classOf[AnormPiezoDao])
trait PiezoDao {
  def checkMeasure(id: Int, jobId: Long, threshold: StationThreshold): (String, Option[Measure])
  def hasAlertEvent(code: Int, jobId: Long, eventSubject: String): Boolean
  def createEvent(piezoId: Int, jobId: Long, eventSubject: String): Int
  def closeEvent(piezoId: Int, jobId: Long, eventSubject: String): Int
}
