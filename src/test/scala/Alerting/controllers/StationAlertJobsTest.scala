/*
 * Drives the piezometric, hydrometric and pluviometric alert jobs against a database that is reset
 * and seeded before each test with a contact, one station of each kind, their data types and one
 * threshold per station. Each test inserts measures dated relative to `now`, runs a job through
 * runJob with JSON parameters, then checks the job's output text, the mails recorded and the rows
 * in the event tables. The tests cover the overrun, return-to-normal and missing-measure cycle,
 * the two-measure rule of HydroDao.checkMeasure, the pluviometric cumul modes of
 * PluvioDao.checkMeasure, and the skipping of unreadable parameters.
 */
package Alerting.controllers

import Alerting.TestSupport._
import Alerting.constants.AlertTypeContants._
import Alerting.dao.itf.{HydroDao, PluvioDao}
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.api.constant.AlertRouting._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}

class StationAlertJobsTest {
  /**
   * All measure dates are hour offsets from this single instant, so the pair 2 -> 11.5 means a
   * value of 11.5 two hours before now.
   */
  val now: DateTime = DateTime.now()

  @Before def setUp(): Unit = {
    reset()
    // Thresholds 7 and 8 are 10 on type 4, and threshold 9 is 20 on type 1; threshold 8 names its
    // station by id ('2') where the other two use the station code.
    exec("insert into contacts values (12, 'Jean', 'jean@x.fr', '0601020304', null, null)",
      "insert into stations_piezometrie values (1, 'BSS001', 'Piezo')",
      "insert into stations_hydrometrie values (2, 'H002', 'Hydro')",
      "insert into stations_pluviometrie values (3, 'P003', 'Pluvio')",
      "insert into types_donnees values ('SIES', 4, 'Profondeur', 2), ('SIH', 4, 'Hauteur', 2), ('SIP', 1, 'Pluie', 1)",
      "insert into seuils values (7, 'BSS001', 'piezometry', 'Seuil piezo', 10, '4'), (8, '2', 'hydrometry', 'Seuil hydro', 10, '4')," +
        " (9, 'P003', 'pluviometry', 'Seuil pluie', 20, '1')")
  }

  /**
   * Writes one four-column row per (hoursAgo, value) pair into the given chronicle table.
   */
  def measures(table: String, station: Int, typeId: Int, values: (Int, Double)*): Unit =
    values.foreach { case (hoursAgo, value) => exec(s"insert into $table values ($station, $typeId, ${ts(now.minusHours(hoursAgo))}, $value)") }

  /**
   * Always writes station 1 and type 4, with the fifth column of chroniques_brutes left null.
   */
  def piezoMeasures(values: (Int, Double)*): Unit =
    values.foreach { case (hoursAgo, value) => exec(s"insert into chroniques_brutes values (1, 4, ${ts(now.minusHours(hoursAgo))}, $value, null)") }

  /**
   * With contact 12, which has a phone number, the SMS path prints a "to <number>" line in the job
   * output.
   */
  val alertTypes = Seq(ALERT_EMAIL, ALERT_SMS)

  @Test def piezoJobAlertsOnceThenEndsThenReportsMissingMeasures(): Unit = {
    val param = Seq("""{"stationId":1,"thresholdId":7,"typeId":4}""")
    def run() = runJob(ALERT_PIEZO, param, emails = Seq("ops@x.fr"), alertTypes = alertTypes, contacts = Seq(12))
    // Both values, 11.5 and 12.25, are above threshold 10, so the first run raises an overrun.
    piezoMeasures(2 -> 11.5, 1 -> 12.25)
    val first = run()
    assertTrue(first, first.contains("to 0601020304: Hydralert by Example Water : [BSS001] Piezo - Dépassement seuil Piezo"))
    // A second run while the station is still over the threshold must neither send another mail
    // nor open a second event.
    run()
    assertEquals(List("ops@x.fr" -> "[BSS001] Piezo - Dépassement seuil Piezo: Seuil piezo"), mails)
    assertEquals(1, count("select * from evenements where probleme = 'THRESHOLD_7' and datecloture is null"))

    // At 5, both measures are under 10, which closes the event and sends the return-to-normal
    // mail.
    exec("update chroniques_brutes set valeurmesure = 5")
    run()
    assertEquals("[BSS001] Piezo - Retour à la normale", mails.last._2)
    assertEquals(0, count("select * from evenements where datecloture is null"))

    // Measures ten days old exceed the 120-hour limit that applies when the parameter gives none;
    // two runs still yield one mail, since drop(2) skips the overrun and return mails.
    exec("update chroniques_brutes set datemesure = datemesure - interval '10 day'")
    run(); run()
    assertEquals(List("[BSS001] Piezo - Aucune mesure depuis au moins 120 heures"), mails.drop(2).map(_._2))
    assertEquals(1, count("select * from evenements where probleme = 'MISSING_MEASURE_120'"))
  }

  @Test def hydroJobAlertsOnOverrunAndReportsMissingMeasures(): Unit = {
    measures("chroniques_hydro", 2, 4, 3 -> 10.5, 1 -> 11)
    val out = runJob(ALERT_HYDRO, Seq("""{"stationId":2,"thresholdId":8,"typeId":4}"""), emails = Seq("ops@x.fr"),
      alertTypes = alertTypes, contacts = Seq(12))
    assertTrue(out, out.contains("Dépassement seuil Hydro: Seuil hydro"))
    assertEquals(List("ops@x.fr" -> "[H002] Hydro - Dépassement seuil Hydro: Seuil hydro"), mails)
    assertEquals(1, count("select * from evenements_hydro where probleme = 'THRESHOLD_8' and loginmaj = 'job_1'"))

    // Without a thresholdId and with a limit of 0, the one-hour-old measure already counts as
    // missing, and the subject then uses the singular "heure".
    runJob(ALERT_HYDRO, Seq("""{"stationId":2,"typeId":4,"timeLinitMissingData":0}"""), emails = Seq("ops@x.fr"), alertTypes = alertTypes)
    assertEquals("[H002] Hydro - Aucune mesure depuis au moins 0 heure", mails.last._2)
    assertEquals(1, count("select * from evenements_hydro where probleme = 'MISSING_MEASURE_0'"))
  }

  @Test def pluvioJobAlertsOnTheDayCumul(): Unit = {
    // Neither 12 nor 9 reaches threshold 20, but their same-day sum of 21 does under SUM_DAY.
    measures("chroniques_pluvio", 3, 1, 0 -> 12, 0 -> 9)
    runJob(ALERT_PLUVIO, Seq("""{"stationId":3,"thresholdId":9,"typeId":1}"""), filters = Some(Seq("""{"modeCumulPluvio":"SUM_DAY"}""")),
      emails = Seq("ops@x.fr"), alertTypes = Seq(ALERT_EMAIL))
    assertEquals(List("ops@x.fr" -> "[P003] Pluvio - Dépassement seuil Pluvio: Seuil pluie"), mails)
    assertEquals(1, count("select * from evenements_pluvio where probleme = 'THRESHOLD_9'"))
  }

  @Test def aMissingMeasureIsAlertedAgainAfterMeasuresResumeAndNeedsNoDataType(): Unit = {
    // Piezo type 5 has no data type; hydro and pluvio get no typeId, so the data type lookup uses -1.
    Seq((ALERT_PIEZO, "chroniques_brutes", 1, 5, ""","typeId":5"""), (ALERT_HYDRO, "chroniques_hydro", 2, 4, ""),
      (ALERT_PLUVIO, "chroniques_pluvio", 3, 1, "")).foreach { case (key, table, station, typeId, typeParam) =>
      def run() = runJob(key, Seq("{", s"""{"stationId":$station$typeParam,"timeLinitMissingData":1}"""),
        emails = Seq("ops@x.fr"), alertTypes = Seq(ALERT_EMAIL))
      measures(table, station, typeId, 3 -> 5)
      // The measure 3 hours old is past the 1-hour limit: the first run alerts and the second does
      // not repeat the mail.
      run(); run()
      // A fresh measure ends the gap without a mail; shifting it 5 hours back then makes it
      // missing again, which gives the second mail per station.
      measures(table, station, typeId, 0 -> 5)
      run()
      exec(s"update $table set datemesure = datemesure - interval '5 hour'")
      run()
    }
    assertEquals(Seq("[BSS001] Piezo", "[BSS001] Piezo", "[H002] Hydro", "[H002] Hydro", "[P003] Pluvio", "[P003] Pluvio")
      .map(_ + " - Aucune mesure depuis au moins 1 heure"), mails.map(_._2))
    assertEquals(6, count("select * from mails_envoyes where message like '%(Non défini)%'"))
  }

  @Test def thresholdStateNeedsTheTwoLastMeasuresToAgree(): Unit = {
    val dao = instance[HydroDao]
    val threshold = StationThreshold(Some(8), Some("Seuil"), Some(10), Some("4"))
    // Clears the table and stores two measures, 2 and 1 hours old, against a threshold of 10; the
    // result is ALERT when both are above, NO_ALERT when both are below and NOTHING when they
    // disagree.
    def check(first: Double, second: Double) = {
      exec("delete from chroniques_hydro")
      measures("chroniques_hydro", 2, 4, 2 -> first, 1 -> second)
      dao.checkMeasure(2, 1, threshold)._1
    }
    assertEquals(ALERT, check(11, 12))
    assertEquals(NO_ALERT, check(9, 8))
    assertEquals(NOTHING, check(9, 12))
    exec("delete from chroniques_hydro")
    // A single measure cannot agree with a previous one, so the state stays NOTHING.
    measures("chroniques_hydro", 2, 4, 1 -> 12)
    assertEquals(NOTHING, dao.checkMeasure(2, 1, threshold)._1)
  }

  @Test def pluvioCumulModesSumTheirWindow(): Unit = {
    val lastDate = now.withTime(12, 0, 0, 0)
    // With lastDate at 12:00, the values fall at 16:00 the day before (50), 01:00 (4), 07:00 (3)
    // and 12:00 (2). SUM_DAY adds 4+3+2=9, which is above 8. SUM_PERSO over 6 hours keeps only
    // 3+2=5. LAST gives 2.
    Seq(lastDate.minusHours(20) -> 50.0, lastDate.minusHours(11) -> 4.0, lastDate.minusHours(5) -> 3.0, lastDate -> 2.0).foreach {
      case (date, value) => exec(s"insert into chroniques_pluvio values (3, 1, ${ts(date)}, $value)")
    }
    val dao = instance[PluvioDao]
    val threshold = StationThreshold(Some(9), None, Some(8), Some("1"))
    val last = PluvioChronicMeasure(lastDate, Some(2))
    assertEquals((ALERT, 9.0), { val r = dao.checkMeasure(3, 1, threshold, last, Some("SUM_DAY"), None); (r._1, r._2.get.value) })
    assertEquals((NO_ALERT, 5.0), { val r = dao.checkMeasure(3, 1, threshold, last, Some("SUM_PERSO"), Some(6)); (r._1, r._2.get.value) })
    assertEquals((NO_ALERT, 2.0), { val r = dao.checkMeasure(3, 1, threshold, last, Some("LAST"), None); (r._1, r._2.get.value) })
  }

  @Test def anUnreadableParameterIsSkippedAndTheNextOneRuns(): Unit = {
    piezoMeasures(2 -> 11.5, 1 -> 12.25)
    // The first parameter has "station" instead of "stationId", so it is logged and skipped. No
    // contacts are given, so the SMS request only produces a warning and one mail is still sent.
    val out = runJob(ALERT_PIEZO, Seq("""{"station":1}""", """{"stationId":1,"thresholdId":7,"typeId":4}"""),
      emails = Seq("ops@x.fr"), alertTypes = Seq(ALERT_EMAIL, ALERT_SMS))
    assertTrue(out, out.contains("ERROR [] Can't read parameter"))
    assertTrue(out, out.contains("WARNING [] SMS alert asked without any phone number"))
    assertEquals(1, mails.size)
  }
}
