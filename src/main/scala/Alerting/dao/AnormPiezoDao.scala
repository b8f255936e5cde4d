/*
 * Stores and checks piezometer alert state through Anorm on the injected Play database.
 * checkMeasure reads the two newest readings of one station and classifies them against a single
 * threshold. Alerts are rows of type 'T' in evenements whose login is 'job_' plus the job id:
 * createEvent opens one, closeEvent stamps its closure date, and hasAlertEvent reports whether the
 * latest one is still open. Each method opens its own connection, and the class keeps no state of
 * its own.
 */
package Alerting.dao

import javax.inject.Inject

import Alerting.dao.itf.PiezoDao
import Alerting.model.{Event, Measure}
import anorm.SqlParser._

import Alerting.constants.AlertTypeContants._
import anorm._

import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.utils.ThresholdUtil

import org.joda.time.DateTime

import play.api.db.Database

class AnormPiezoDao @Inject()(implicit database: Database) extends PiezoDao {

  override def checkMeasure(id: Int, jobId: Long, threshold: StationThreshold): (String, Option[Measure]) = {
    // Without a data type the NGF level is read, otherwise the raw measured value
    val column = if (threshold.dataType.getOrElse("-1").toInt == -1) "valeurngf" else "valeurmesure"
    database.withConnection { implicit c =>
      // The column is spliced as raw SQL, not bound, and typeid is -1 when there is no data type;
      // rows come newest first, so head is the latest reading.
      val resMeasures = SQL"select datemesure, #$column from chroniques_brutes where codepiezometre = $id and typeid = ${threshold.dataType.getOrElse("-1").toInt} and #$column notnull and datemesure <= now() order by datemesure desc limit 2".as(Measure.parser.*)

      // With fewer than two readings no state change can be confirmed.
      if (resMeasures.length <= 1) {
        (NOTHING, None)
      } else {
        val state1 = ThresholdUtil.getMeasureThresholdState(resMeasures.head.value, resMeasures.head.date,
          List(threshold))
        val state2 = ThresholdUtil.getMeasureThresholdState(resMeasures.last.value, resMeasures.last.date,
          List(threshold))

        // A state is reported only when both readings agree: both over gives ALERT, both within
        // gives NO_ALERT, and a single crossing gives NOTHING until the next reading confirms it.
        if (state1.overrunThresholds.nonEmpty && state2.overrunThresholds.nonEmpty) {
          (ALERT, Some(resMeasures.head))
        } else if (state1.overrunThresholds.isEmpty && state2.overrunThresholds.isEmpty) {
          (NO_ALERT, Some(resMeasures.head))
        } else {
          (NOTHING, None)
        }
      }
    }
  }

  override def hasAlertEvent(piezoId: Int, jobId: Long, eventSubject: String): Boolean = {
    database.withConnection { implicit c =>{
      val lastEvt = SQL"""
            select * from evenements where codepiezometre=$piezoId and loginmaj='job_#$jobId' and type='T' and probleme=$eventSubject order by dateevenement desc, heureevenement desc limit 1
      """.as(Event.parser.singleOpt)

      lastEvt match {
        case None => false
        // The alert is open only while the latest matching event has no closure date.
        case Some(evt) => evt.closureDate.isEmpty
      }
    }}
  }

  override def createEvent(piezoId: Int, jobId: Long, eventSubject: String): Int = {

    database.withConnection { implicit c =>

      // Numbers are per piezometer; coalesce makes the first event 1 when none exist.
      val number = SQL"select coalesce(max(numero),0) from evenements where codepiezometre=$piezoId".as(int("coalesce").single)+1

      val date = DateTime.now().toDate

      // The same timestamp fills the event date, time and update date, and the result is the
      // inserted row count.
      SQL"""INSERT INTO evenements (
                codepiezometre,
                numero,
                dateevenement,
                type,
                probleme,
                heureevenement,
                datemaj,
                loginmaj) VALUES (
                $piezoId,
                $number,
                $date,
                ${"T"},
                $eventSubject,
                $date,
                $date,
                ${"job_" + jobId})""".executeUpdate()
    }

  }

  override def closeEvent(piezoId: Int, jobId: Long, eventSubject: String): Int = {

    database.withConnection { implicit c =>

      // This uses the same filter as hasAlertEvent, so the newest matching event is the one
      // closed.
      val numeroOp = SQL"select numero from evenements where codepiezometre=$piezoId and loginmaj='job_#$jobId' and type='T' and probleme=$eventSubject order by dateevenement desc, heureevenement desc limit 1".as(scalar[Int].singleOpt)

      numeroOp match {
        case Some(numero) =>
          val date = DateTime.now().toDate
          SQL"""UPDATE evenements SET datecloture=$date WHERE codepiezometre=$piezoId and numero=$numero and probleme=$eventSubject""".executeUpdate()
        // Returns 0 updated rows when no event matches.
        case None => 0
      }

    }

  }

}
