/*
 * Reads hydrometric measures and manages threshold-alert events in the evenements_hydro table,
 * using Anorm SQL over the injected Play database. checkMeasure classifies a station's two newest
 * measures against one threshold. hasAlertEvent, createEvent and closeEvent find, insert or close
 * 'T' events whose loginmaj is "job_" followed by the job id and whose probleme matches the
 * subject. Each method opens its own connection.
 */
package Alerting.dao

import Alerting.constants.AlertTypeContants
import Alerting.model._
import javax.inject.Inject
import Alerting.dao.itf.HydroDao
import anorm.{SqlParser, _}
import fr.aquasys.utils.ThresholdUtil
import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime
import play.api.db._

class AnormHydroDao @Inject()(implicit database: Database) extends HydroDao {

  /**
   * Check the two latest measures against the threshold
   * If both measures are over the threshold, it's an alerting
   * If both measures are under the threshold, no alert
   * Otherwise, nothing
   */
  override def checkMeasure(hydroId: Int, jobId: Long, threshold: StationThreshold):(String, Option[Measure]) = {
    database.withConnection { implicit c =>
      // A missing dataType falls back to type 4. A non-numeric value makes toInt throw.
      val typeId = threshold.dataType.getOrElse("4").toInt
      // Rows are ordered newest first, so head is the latest measure and last is the one before
      // it. Null values and future-dated rows are skipped.
      val resMeasures: List[Measure] = SQL"select datemesure, valeurmesure from chroniques_hydro where codestation = $hydroId and typeid = $typeId and valeurmesure notnull and datemesure <= now() order by datemesure desc limit 2".
        as(Measure.parser *)

      // With zero or one measure there is no pair to compare, so no decision is made.
      if(resMeasures.length <= 1){
        (AlertTypeContants.NOTHING, None)
      } else {
        val state1 = ThresholdUtil.getMeasureThresholdState(resMeasures.head.value, resMeasures.head.date, List(threshold))
        val state2 = ThresholdUtil.getMeasureThresholdState(resMeasures.last.value, resMeasures.last.date, List(threshold))

        // Both measures must agree: both overrunning gives ALERT, and both within gives NO_ALERT.
        // A single crossing gives NOTHING, so one reading alone does not flip the state.
        if(state1.overrunThresholds.nonEmpty && state2.overrunThresholds.nonEmpty){
          (AlertTypeContants.ALERT, Some(resMeasures.head))
        } else {
          if(state1.overrunThresholds.isEmpty && state2.overrunThresholds.isEmpty){
            (AlertTypeContants.NO_ALERT, Some(resMeasures.head))
          } else {
            (AlertTypeContants.NOTHING, None)
          }
        }

      }
    }
  }

  /**
   * Check if an alert is already open
   */
  override def hasAlertEvent(hydroId: Int, jobId: Long, eventSubject:String): Boolean ={
    database.withConnection{ implicit c =>
      // Anorm's #$ splices jobId into the SQL text instead of binding it, so it lands inside the
      // quoted literal, e.g. 'job_42'.
      val lastEvt = SQL"""select * from evenements_hydro where codestation=$hydroId and loginmaj='job_#$jobId' and type='T' and probleme=$eventSubject order by dateevenement desc, heureevenement desc limit 1
      """.as(Event.parser.singleOpt)

      lastEvt match {
        case None => false
        // An event counts as open only while it has no closure date.
        case Some(evt) => evt.closureDate.isEmpty
      }
    }
  }

  /**
   * Create a new alert
   */
  override def createEvent(hydroId: Int, jobId: Long, eventSubject:String) : Int = {
    database.withConnection{ implicit c =>

      // The next numero is the station's current maximum plus one, so the first event for a
      // station gets 1.
      val number = SQL"select coalesce(max(numero),0) from evenements_hydro where codestation=$hydroId".
        as(SqlParser.double("coalesce").single) + 1

      val date = DateTime.now().toDate

      SQL"""INSERT INTO evenements_hydro (
        codestation,
        numero,
        dateevenement,
        heureevenement,
        type,
        probleme,
        datemaj,
        loginmaj) VALUES (
        $hydroId,
        $number,
        $date,
        $date,
        ${"T"},
        $eventSubject,
        $date,
        ${s"job_$jobId"})""".executeUpdate()
    }
  }

  /**
   * Close an alert
   */
  override def closeEvent(hydroId: Int, jobId: Long, eventSubject:String) : Int = {
    database.withConnection { implicit c =>

      // This is the same newest-event lookup as hasAlertEvent. If no event is found, nothing is
      // updated and 0 is returned.
      val number = SQL"select numero from evenements_hydro where codestation=$hydroId and loginmaj='job_#$jobId' and type='T' and probleme=$eventSubject order by dateevenement desc, heureevenement desc limit 1".
        as(SqlParser.scalar[Double].singleOpt)

      if(number.isDefined) {
        val number2 = number.get

        val date = DateTime.now().toDate

        SQL"UPDATE evenements_hydro SET datecloture=$date WHERE codestation=$hydroId and numero=$number2 and probleme=$eventSubject"
          .executeUpdate()

      } else 0
    }
  }
}
