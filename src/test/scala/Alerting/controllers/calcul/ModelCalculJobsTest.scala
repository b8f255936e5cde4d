/*
 * Tests the forecast-model jobs (ARIMA through learning and run, and METEO_NAPPES) on a year of
 * synthetic daily measures for piezometer 3 (type -1, at 08:00) and hydrometric station 2 (type
 * 4). Each test registers models with model(), runs ALERT_MODEL_CALCULATION or its manual variant
 * with param() messages, and then reads derniercalcul, the learnings and mesures_prevues. The last
 * test calls ARIMA_Controller.getGroup and IAEauUtils.getHorizon directly.
 */
package Alerting.controllers.calcul

import Alerting.TestSupport._
import Alerting.controllers.calcul.arima.{ARIMA_Controller, ARIMA_Params}
import anorm.SqlParser._
import anorm.~
import fr.aquasys.daeau.iaeau.model.IAEauModel
import fr.aquasys.rabbitmq.api.constant.AlertRouting._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import _root_.util.IAEauUtils

class ModelCalculJobsTest {
  /**
   * learningMode is filled in through format; area30 asks for the 30 % interval only.
   */
  val arimaParams = """{"p":2,"d":1,"q":1,"P":0,"D":0,"Q":0,"learningMode":%s,"measureGroupMode":"AVERAGE","area30":true}"""

  @Before def setUp(): Unit = {
    reset()
    exec("insert into stations_piezometrie values (3, 'BSS003', 'Piezo')", "insert into stations_hydrometrie values (2, 'H002', 'Hydro')",
      """insert into chroniques_brutes select 3, -1, date_trunc('day', now()) - (i || ' day')::interval + interval '8 hour', null,
         100 + 2 * sin(i * 2 * pi() / 365) + 0.3 * sin(i) from generate_series(1, 365) i""",
      """insert into chroniques_hydro select 2, 4, date_trunc('day', now()) - (i || ' day')::interval, 5 + cos(i / 9.0)
         from generate_series(1, 365) i""",
      "insert into meteonappes_modeles values (3, 555)")
  }

  def model(id: Int, station: Int, stationType: String, typeId: Int, typeModel: String, params: String, simulation: String = "null"): Unit =
    // Every model gets a horizon of 10 in 'days'.
    exec(s"insert into iaeau_modeles values ($id, $station, '$stationType', $typeId, '$typeModel', 'M$id', '$params', 10, 'days', null, $simulation, null)")

  def param(stationType: String, station: Int, id: Int) = s"""{"stationType":"$stationType","stationId":$station,"idModel":$id}"""

  def lastCalcul(id: Int): Option[Int] = query(s"select derniercalcul from iaeau_modeles where idmodele = $id")(get[Option[Int]](1)).head

  @Test def arimaLearnsFirstThenStoresItsForecastAndIntervals(): Unit = {
    model(1, 3, "piezometry", -1, "ARIMA", arimaParams.format(false))
    model(4, 2, "hydrometry", 4, "ARIMA", arimaParams.format(false))
    val params = Seq(param("piezometry", 3, 1), param("hydrometry", 2, 4))
    // The first run only learns: derniercalcul becomes 9, one learning is kept per model and no
    // forecast is stored.
    runJob(ALERT_MODEL_CALCULATION, params)
    assertEquals(List(Some(9), Some(9)), List(lastCalcul(1), lastCalcul(4)))
    assertEquals(2, count("select * from iaeau_apprentissages"))
    assertEquals(0, count("select * from mesures_prevues"))

    runJob(ALERT_MODEL_CALCULATION, params)
    assertEquals(List(Some(1), Some(1)), List(lastCalcul(1), lastCalcul(4)))
    // Each model stores 10 forecast days plus 10 rows of the 30 % interval, which gives 20 per
    // model and 40 for both.
    assertEquals(40, count("select * from mesures_prevues"))
    assertEquals(20, count("select * from mesures_prevues where typeprevision = 'Intervale de confiance 30 %' and valeursup > valeurinf"))
    // The forecast starts from the last real measure (the day before, at 08:00, for the piezometer).
    val first = query("select valeur, datemesure from mesures_prevues where idmodele = 1 and typeprevision = 'Prévision' order by datemesure limit 1")(
      (double(1) ~ get[DateTime](2)).map { case v ~ d => (v, d) }).head
    assertEquals(8, first._2.getHourOfDay)
    // The first forecast must land within 1.5 of the formula at i=1.
    assertTrue(first.toString, math.abs(first._1 - (100 + 2 * math.sin(2 * math.Pi / 365) + 0.3 * math.sin(1))) < 1.5)
  }

  @Test def learningModeForcesANewLearning(): Unit = {
    model(1, 3, "piezometry", -1, "ARIMA", arimaParams.format(true))
    runJob(ALERT_MODEL_CALCULATION, Seq(param("piezometry", 3, 1)))
    val learning = query("select idapprentissage from iaeau_apprentissages")(str(1))
    runJob(ALERT_MODEL_CALCULATION, Seq(param("piezometry", 3, 1)))
    assertEquals(Some(9), lastCalcul(1))
    // With learningMode true, every run learns again under a new id and stores no forecast.
    assertNotEquals(learning, query("select idapprentissage from iaeau_apprentissages")(str(1)))
    assertEquals(0, count("select * from mesures_prevues"))
  }

  @Test def unreadableModelsAreLoggedAndTheNextOneRuns(): Unit = {
    model(1, 3, "piezometry", -1, "ARIMA", arimaParams.format(false))
    model(2, 3, "piezometry", -1, "ARIMA", """{"p":"x"}""")
    val out = runJob(ALERT_MODEL_CALCULATION, Seq("{oops", param("piezometry", 3, 9), param("piezometry", 3, 2), param("piezometry", 3, 1)))
    assertTrue(out, out.contains("Model calculation failed : Model 9 not found for station 3"))
    assertTrue(out, out.contains("cant validate ARIMA model parameters"))
    // Only model 9, which is not found, and model 2, whose parameters cannot be validated, count
    // as failures; model 1 still learns.
    assertEquals(2, "Model calculation failed".r.findAllIn(out).size)
    assertEquals(Some(9), lastCalcul(1))
  }

  @Test def meteoNappesStoresItsSixSeriesAndNeedsAnAccount(): Unit = {
    model(5, 3, "piezometry", -1, "METEO_NAPPES", """{"dateMode":"days","nbDaysCalculation":30}""")
    val noAccount = runJob(ALERT_MODEL_CALCULATION, Seq(param("piezometry", 3, 5)))
    assertTrue(noAccount, noAccount.contains("No Meteau Nappes account"))
    exec("insert into parametres_sieau values ('MeteoNappesEmail', 'me@x.fr'), ('MeteoNappesPassword', 'secret')")
    runJob(ALERT_MODEL_CALCULATION, Seq(param("piezometry", 3, 5)))
    // nbDaysCalculation 30 gives 31 rows (days 0 to 30) in each of the six forecast types.
    assertEquals(List.fill(6)(31), query("select count(*) from mesures_prevues group by typeprevision")(int(1)))
    assertEquals(1, count("select * from mesures_prevues where typeprevision = 'meteeauNappes_prev_90' and horizondate = 30"))
  }

  @Test def theManualJobCalculatesAtTheModelsSimulationDate(): Unit = {
    val simulation = DateTime.now.minusDays(100).withTime(12, 0, 0, 0)
    model(1, 3, "piezometry", -1, "ARIMA", arimaParams.format(false), ts(simulation))
    // The first run learns and the second one forecasts, both at the simulation date.
    runJob(ALERT_MODEL_CALCULATION_MANUALLY, Seq(param("piezometry", 3, 1)))
    runJob(ALERT_MODEL_CALCULATION_MANUALLY, Seq(param("piezometry", 3, 1)))
    val (calcul, firstDate) = query("select datecalcul, min(datemesure) from mesures_prevues group by datecalcul")(
      (get[DateTime](1) ~ get[DateTime](2)).map { case c ~ f => (c, f) }).head
    assertEquals(simulation, calcul)
    assertEquals(simulation.plusDays(1).toLocalDate, firstDate.toLocalDate)
  }

  @Test def horizonModesGroupAndCountInTheirUnit(): Unit = {
    val arima = instance[ARIMA_Controller]
    val params = ARIMA_Params(1, 0, 0, 0, 0, 0, learningMode = false, "MAX", None, None, None)
    val model = IAEauModel(1, 3, "piezometry", -1, "ARIMA", horizonMode = Some("weeks"))
    assertEquals("WEEK_MAX", arima.getGroup(model, params))
    assertEquals("MONTH_MAX", arima.getGroup(model.copy(horizonMode = Some("months")), params))
    assertEquals("MAX", arima.getGroup(model.copy(horizonMode = Some("days")), params))
    val start = new DateTime(2026, 1, 1, 0, 0)
    // Fifteen days count as 2 whole weeks in "weeks" mode and as 15 in "days" mode.
    assertEquals(2, IAEauUtils.getHorizon(model, start, start.plusDays(15)))
    assertEquals(15, IAEauUtils.getHorizon(model.copy(horizonMode = Some("days")), start, start.plusDays(15)))
    // getGroup throws when the model has no horizon mode.
    try { arima.getGroup(model.copy(horizonMode = None), params); fail() } catch { case e: Exception => assertEquals("Unhandled horizon mode for ARIMA model", e.getMessage) }
  }
}
