/*
 * Declares pluvio alerting: a threshold check per station and job, and the lookup, creation and
 * closing of alert events keyed by station, job and subject. Guice binds AnormPluvioDao by
 * default.
 */
package Alerting.dao.itf

import Alerting.dao.AnormPluvioDao
import Alerting.model.Measure
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.threshold.StationThreshold

@ImplementedBy(classOf[AnormPluvioDao])
trait PluvioDao {
  /**
   * Unlike the hydro and piezo checks, the caller supplies the last chronic measure, an optional
   * cumulation mode and an optional custom hour count.
   */
  def checkMeasure(pluvioId: Int, jobId: Long, threshold: StationThreshold,
                   lastMeasure: PluvioChronicMeasure, modeCumulPluvio: Option[String],
                   nbHoursCumulPerso: Option[Int]): (String, Option[Measure])
  def hasAlertEvent(pluvioId: Int, jobId: Long, eventSubject: String):Boolean
  def createEvent(pluvioId: Int, jobId: Long, eventSubject: String): Int
  def closeEvent(pluvioId: Int, jobId: Long, eventSubject: String): Int
}
