package Alerting.dao

import javax.inject.Inject

import Alerting.dao.itf.PluvioDao
import Alerting.model.{Event, Measure}
import Alerting.constants.AlertTypeContants
import anorm.SqlParser._
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.threshold.StationThreshold
import anorm._
import fr.aquasys.utils.{DateUtil, ThresholdUtil}
import org.joda.time.DateTime
import play.api.db.Database

class AnormPluvioDao @Inject()(implicit database: Database) extends PluvioDao {
  /**
   * Check a threshold and return the status of an alert (alert is raised, is not, or can't be evaluated)
   *
   * @param pluvioId    the pluviometer id
   * @param jobId       The job id
   * @param threshold   The threshold
   * @param lastMeasure The last measure for this station
   * @return If an alert is, or not to be raised and the corresponding measure
   */
  override def checkMeasure(pluvioId: Int, jobId: Long, threshold: StationThreshold, lastMeasure: PluvioChronicMeasure, modeCumulPluvio: Option[String], nbHoursCumulPerso : Option[Int]): (String, Option[Measure]) = {
    database.withConnection { implicit c =>
      // If the threshold concerns data type 1 (the default one)
      if(threshold.dataType.getOrElse("1").toInt == 1) {
        // Get the aggregated (cumul) value on this station, according to the cumul mode
        val measure = modeCumulPluvio.getOrElse(throw new Exception("Le mode de cumul pluvio n'est pas défini")) match {
          case "SUM_DAY" =>
            // The cumul runs from midnight of the last measure's day up to now; a last measure at
            // 14:30 sums from 00:00 that day.
            val dateRef = DateUtil.getPostgreDate(lastMeasure.date.withTimeAtStartOfDay())
            val valueMeasure =
              SQL"select sum(valeurmesure) from chroniques_pluvio where codepluviometre = $pluvioId and typeid = 1 and valeurmesure notnull and datemesure <= now() and datemesure >= #$dateRef"
                .as(scalar[Double].single)
            Measure(lastMeasure.date, valueMeasure)

          case "SUM_PERSO" =>
            // The window starts nbHoursCumulPerso hours before the last measure; with 6 hours and
            // a last measure at 14:30 it sums from 08:30. A missing hour count throws.
            val dateRef = DateUtil.getPostgreDate(lastMeasure.date.minusHours(nbHoursCumulPerso.getOrElse(throw new Exception(""))))
            val valueMeasure =
              SQL"select sum(valeurmesure) from chroniques_pluvio where codepluviometre = $pluvioId and typeid = 1 and valeurmesure notnull and datemesure <= now() and datemesure >= #$dateRef"
                .as(scalar[Double].single)
            Measure(lastMeasure.date, valueMeasure)

          case _ =>
            // Other modes use the raw last value, so lastMeasure must carry a value here or get
            // throws.
            Measure(lastMeasure.date, lastMeasure.value.get)
        }

        val state = ThresholdUtil.getMeasureThresholdState(measure.value, measure.date, List(threshold))
        if(state.overrunThresholds.nonEmpty) {
          (AlertTypeContants.ALERT, Some(measure))
        } else {
          (AlertTypeContants.NO_ALERT, Some(measure))
        }
      } else {
        // Get the two latest measures of this data type
        val resMeasures =
          // Rows come newest first, so head is the latest measure and last is the one before it.
          SQL"""select datemesure, valeurmesure from chroniques_pluvio where codepluviometre = $pluvioId and typeid = ${threshold.dataType.getOrElse("1").toInt} and valeurmesure notnull and datemesure <= now() order by datemesure desc limit 2"""
            .as(Measure.parser.*)

        // we check the alert at t-1
        if(resMeasures.length <= 1) {
          (AlertTypeContants.NOTHING, None)
        } else {

          // An alert is raised or cleared only when the two latest measures agree; a single
          // crossing between them returns NOTHING, so the alert state does not flip on one value.
          val state1 = ThresholdUtil.getMeasureThresholdState(resMeasures.head.value, resMeasures.head.date, List(threshold))
          val state2 = ThresholdUtil.getMeasureThresholdState(resMeasures.last.value, resMeasures.last.date, List(threshold))

          // Threshold overcome
          if(state1.overrunThresholds.nonEmpty && state2.overrunThresholds.nonEmpty) {
            (AlertTypeContants.ALERT, Some(resMeasures.head))
            // Threshold not overcome
          }else if(state1.overrunThresholds.isEmpty && state2.overrunThresholds.isEmpty) {
            (AlertTypeContants.NO_ALERT, Some(resMeasures.head))
          } else {
            (AlertTypeContants.NOTHING, None)
          }
        }
      }
    }
  }

  /**
   * Check if there is an alert for this station and this threshold
   *
   * @param pluvioId ID of this station
   * @param jobId The job id
   * @param eventSubject Subject of this event
   * @return If this alert exists
   */
  override def hasAlertEvent(pluvioId: Int, jobId: Long, eventSubject: String) : Boolean = {
    database.withConnection { implicit c =>
      SQL"""select * from evenements_pluvio where codepluviometre=$pluvioId and loginmaj='job_#$jobId' and type='T' and probleme=$eventSubject order by dateevenement desc, heureevenement desc limit 1
      """.as(Event.parser.singleOpt) match {
        case None => false
        // Only the most recent matching event is checked; it counts as an open alert only while it
        // has no closure date.
        case Some(evt) => evt.closureDate.isEmpty
      }
    }
  }

  /**
   * Create a threshold crossing alert (seuil de prévention or seuil d'alerte)
   *
   * @param pluvioId ID of this station
   * @param jobId The job id
   * @param eventSubject Subject of this event
   * @return The number of row updated (supposed to be one)
   */
  override def createEvent(pluvioId: Int, jobId: Long, eventSubject: String):Int = {
    database.withConnection { implicit c =>
      // Event numbers are per station: max plus one, or 1 when the station has no events yet.
      val number = SQL"select coalesce(max(numero),0) from evenements_pluvio where codepluviometre=$pluvioId".as(int("coalesce").single) + 1
      val date = DateTime.now().toDate
       // The login must be "job_" plus the job id, because hasAlertEvent and closeEvent find this
       // job's events by that exact login.
       SQL"""INSERT INTO evenements_pluvio (
        codepluviometre,
        numero,
        dateevenement,
        type,
        probleme,
        heureevenement,
        datemaj,
        loginmaj) VALUES (
        $pluvioId,
        $number,
        $date,
        ${"T"},
        $eventSubject,
        $date,
        $date,
        ${"job_" + jobId})""".executeUpdate()
    }
  }

  /**
   * Close the last threshold crossing alert (seuil de prévention or seuil d'alerte)
   *
   * @param pluvioId ID of this station
   * @param jobId The job id
   * @param eventSubject Subject of this event
   * @return The number of row updated (supposed to be one)
   */
  override def closeEvent(pluvioId: Int, jobId: Long, eventSubject: String) : Int = {
    database.withConnection { implicit c =>
      // This picks the same latest event that hasAlertEvent checks.
      SQL"select numero from evenements_pluvio where codepluviometre=$pluvioId and loginmaj='job_#$jobId' and type='T' and probleme=$eventSubject order by dateevenement desc, heureevenement desc limit 1"
        .as(scalar[Int].singleOpt) match {
        case Some(number) =>
          val date = DateTime.now().toDate

          SQL"UPDATE evenements_pluvio SET datecloture=$date WHERE codepluviometre=$pluvioId and numero=$number and probleme=$eventSubject"
            .executeUpdate()

        // When there is nothing to close, no row is updated and 0 is returned.
        case None => 0
      }
    }
  }
}
