/*
 * Starts the alerting worker once for the class and talks to it over the RabbitMQ bus: RPC calls
 * for the test mail and the pollution queries, and published job messages whose effects are
 * checked in the database and on stderr. One test calls PollutionDao directly to check each filter
 * of PollutionSourceActivityParams. setUp seeds a commune, two analysis parameters, two activities
 * with their notes, two installations (Usine with a start date and an end date a year ago, Ferme
 * with neither), their industrial sites and a STEP basin link to Ferme.
 */
package Alerting.controllers

import java.io.{ByteArrayOutputStream, PrintStream}

import Alerting.Main
import Alerting.TestSupport._
import Alerting.dao.itf.PollutionDao
import Alerting.domain.PollutionSourceActivityParams
import fr.aquasys.rabbitmq.api.RabbitBus
import fr.aquasys.rabbitmq.api.constant.{AlertRouting, PollutionRouting}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, BeforeClass, Test}
import play.api.libs.json.{JsArray, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

object WorkerRpcAndBusTest {
  @BeforeClass def startWorker(): Unit = {
    // Jobs left in the worker's durable queue by an earlier run are dropped first.
    val channel = RabbitBus.connection.createChannel()
    // The queue is declared with the same flags before the purge, because purging a queue that
    // does not exist fails the channel.
    channel.queueDeclare("alerting.jobs", true, false, false, null)
    channel.queuePurge("alerting.jobs")
    channel.close()
    // The worker starts only after the purge, so it never consumes jobs left over from an earlier
    // run.
    Main.start(injector)
  }
}

class WorkerRpcAndBusTest {
  /**
   * Await.result throws a TimeoutException if the worker gives no reply within 30 seconds.
   */
  def rpc(routingKey: String, message: String): String = Await.result(RabbitBus.rpc(routingKey, message), 30.seconds)

  @Before def setUp(): Unit = {
    reset()
    exec("insert into communes values ('75056', 'Paris')",
      "insert into analyses_parametres values ('1340', 'Nitrates'), ('1301', 'Température')",
      "insert into inst_activites values ('A1', 'Élevage'), ('A2', 'Chimie')",
      "insert into analyses_parametres_activites values ('1340', 'A1', 5), ('1301', 'A2', 2)",
      "insert into aep_installations values (1, 'Ferme', 'F1', '75056', 1, 2, 26, null, null), " +
        s"(2, 'Usine', 'U2', '75056', 3, 4, 26, '2000-01-01', ${ts(DateTime.now.minusYears(1))})",
      "insert into inst_sites_indus values (1, 'A1', null, null, null, '123', 2, true, null, 0), (2, 'A2', null, null, null, null, null, false, true, 0)",
      "insert into inst_step_bassins_etablissements values (40, 1)")
  }

  @Test def theTestMailAnswersAndSends(): Unit = {
    assertEquals("""{"success":200}""", rpc(AlertRouting.ALERT_TEST_MAIL, """{"testType":"thresholdOverflow","emails":["a@x.fr"]}"""))
    assertEquals("""{"success":200}""", rpc(AlertRouting.ALERT_TEST_MAIL, """{"testType":"dataMissing","emails":["b@x.fr"]}"""))
    // An unknown or missing testType answers {"error":500}, and the two-entry mail list below
    // shows that these requests send nothing.
    assertEquals("""{"error":500}""", rpc(AlertRouting.ALERT_TEST_MAIL, """{"testType":"other","emails":["c@x.fr"]}"""))
    assertEquals("""{"error":500}""", rpc(AlertRouting.ALERT_TEST_MAIL, """{"emails":["c@x.fr"]}"""))
    assertEquals(List("a@x.fr" -> "[TEST] Station de test - Dépassement seuil Piezo: Seuil de test",
      "b@x.fr" -> "[TEST] Station de test - Aucune mesure depuis au moins 24 heures"), mails)
  }

  @Test def thePollutionQueriesAnswerTheirRowsOrA400(): Unit = {
    assertEquals(Json.parse("""[{"activityCode":"A1","note":5,"parameterCode":"1340"}]"""),
      Json.parse(rpc(PollutionRouting.POLLUTION_ACTIVITIES_FROM_PARAMETER, """{"parameters":["1340"]}""")))
    assertEquals(Json.parse("""[{"parameterCode":"1301","note":2}]"""),
      Json.parse(rpc(PollutionRouting.POLLUTION_PARAMETERS_FROM_ACTIVITY, """{"code":"A2"}""")))
    val full = Json.parse(rpc(PollutionRouting.POLLUTION_FROM_PARAMS, """{"parameters":["1340"]}""")).as[JsArray].value
    assertEquals(Seq(Json.obj("parameterCode" -> "1340", "parameterName" -> "Nitrates", "name" -> "Ferme", "installationId" -> "123",
      "cityCode" -> "75056", "cityName" -> "Paris", "note" -> 5, "activityCode" -> "A1", "activityLabel" -> "Élevage",
      "activityCategory" -> 2, "x" -> 1, "y" -> 2, "projection" -> 26, "icpe" -> true, "active" -> true)), full)
    // Each body has the wrong shape for its query (a bare array, a numeric code, a textual
    // STEPId), and each must answer {"error":400}.
    Seq(PollutionRouting.POLLUTION_ACTIVITIES_FROM_PARAMETER -> """["1340"]""", PollutionRouting.POLLUTION_PARAMETERS_FROM_ACTIVITY -> """{"code":1}""",
      PollutionRouting.POLLUTION_FROM_PARAMS -> """{"STEPId":"x"}""").foreach { case (key, message) =>
      assertEquals(key, Some(400), (Json.parse(rpc(key, message)) \ "error").asOpt[Int])
    }
  }

  @Test def thePollutionFiltersSelectTheirInstallations(): Unit = {
    val dao = instance[PollutionDao]
    def names(params: PollutionSourceActivityParams) = dao.getPollutionFromParams(params).map(_.name.get).toSet
    val all = PollutionSourceActivityParams(None, None, None, None, None, None, None)
    assertEquals(Set("Ferme", "Usine"), names(all))
    // STEP 40 is linked only to installation 1, Ferme.
    assertEquals(Set("Ferme"), names(all.copy(STEPId = Some(40))))
    assertEquals(Set("Ferme"), names(all.copy(inActivity = Some(true))))
    // Usine ended a year ago, so it is the only installation not in activity.
    assertEquals(Set("Usine"), names(all.copy(inActivity = Some(false))))
    assertEquals(Set("Ferme"), names(all.copy(endDate = Some(DateTime.now.minusYears(2)))))
    assertEquals(Set("Ferme"), names(all.copy(startDate = Some(DateTime.parse("2010-01-01")))))
    // Some(Nil) matches no installation, while None applies no parameter filter at all.
    assertEquals(Set(), names(all.copy(parameters = Some(Nil))))
    // The unknown code 9999 adds nothing; 1301 alone selects Usine through activity A2.
    assertEquals(Set("Usine"), names(all.copy(parameters = Some(Seq("1301", "9999")))))
    assertEquals(Set("Ferme"), names(all.copy(icpe = Some(true))))
    assertEquals(Set("Usine"), names(all.copy(icpe = Some(false), dischargeAgreement = Some(true))))
    assertEquals(Set("Ferme"), names(all.copy(dischargeAgreement = Some(false))))
  }

  @Test def aJobOnTheBusIsDispatchedAndAnUnknownKeyIsLogged(): Unit = {
    exec("insert into situation_maps values (1, 'Carte', 'pluviometry', 1)", "insert into situation_maps_stations values (1, 3)",
      "insert into chroniques_pluvio values (3, 1, now() - interval '1 hour', 4.5)")
    val err = new ByteArrayOutputStream()
    val stderr = System.err
    // The worker reports a bad routing key on stderr, so stderr is captured for the length of the
    // run and restored in the finally block even when the wait fails.
    System.setErr(new PrintStream(err, true))
    try {
      RabbitBus.publish("alert.job.unknown", """{"jobId":1,"jobExecutionId":2}""")
      RabbitBus.publish(AlertRouting.ALERT_SITUATION_MAP_SCHEDULED_CALCULATION, """{"jobId":1,"jobExecutionId":2}""")
      val deadline = System.currentTimeMillis() + 20000
      // Polls every 200 ms for up to 20 seconds, because the bus job runs asynchronously.
      while (count("select * from situation_maps_resultats") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(200)
    } finally System.setErr(stderr)
    // The map's only station has one measure of 4.5, so its value, min and max are all 4.5.
    assertEquals(1, count("select * from situation_maps_resultats where valeur = 4.5 and min = 4.5 and max = 4.5"))
    assertTrue(err.toString, err.toString.contains("Bad routing key => alert.job.unknown"))
  }
}
