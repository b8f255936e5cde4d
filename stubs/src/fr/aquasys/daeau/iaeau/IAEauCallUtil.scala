// Stand-in for the IAEau calculation server (fr.aquasys.daeau): the chains ARIMA_LEARN and ARIMA_RUN
// are computed here with com.workday:timeseries-forecast on the series that the input carries.
// A learning keeps the horizon and the orders under its id (stubs table iaeau_calcul_apprentissages).
package fr.aquasys.daeau.iaeau

import java.util.UUID

import anorm._
import com.workday.insights.timeseries.arima.Arima
import com.workday.insights.timeseries.arima.struct.ArimaParams
import com.workday.insights.timeseries.timeseriesutil.ForecastUtil
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, IAVal}
import fr.aquasys.rabbitmq.util.JobLogUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._

class IAEauCallUtil @Inject()(implicit database: Database) {

  /** Two-sided normal quantiles of the confidence intervals in the run's result columns. */
  private val intervals = Seq(0.385320466407568, 0.674489750196082, 1.281551565544601, 1.644853626951472)

  def callIAEau(chain: String, input: JsObject, stationCode: String, logCode: String, jobExecutionId: Option[Long],
                learningId: Option[String] = None): JsValue = {
    val inputs = (input \ "inputs").as[Seq[AquasysData]]
    val series = inputs.find(_.id == 1).map(_.dataTable).getOrElse(Nil).collect {
      case Seq(IAVal(Some(date)), IAVal(Some(value)), _*) => (date.toLong, value)
    }
    val output = chain match {
      case "ARIMA_LEARN" =>
        val row = inputs.find(_.id == 3).flatMap(_.dataTable.headOption).getOrElse(throw new Exception("ARIMA_LEARN: no parameters"))
        val Seq(horizon, p, d, q, bp, bd, bq) = row.map(_.value.map(_.toInt).getOrElse(0))
        // A fit on the series checks the orders before the learning is kept.
        forecast(series, 1, arimaParams(Seq(p, d, q, bp, bd, bq), mergeMode(input)))
        val id = UUID.randomUUID().toString
        database.withConnection { implicit c =>
          SQL"""insert into iaeau_calcul_apprentissages (id, horizon, p, d, q, bp, bd, bq)
                values ($id, $horizon, $p, $d, $q, $bp, $bd, $bq)""".executeUpdate()
        }
        AquasysData(-1, filename = Some("learning.csv"), learningId = Some(id))
      case "ARIMA_RUN" =>
        val id: String = learningId.getOrElse("")
        val (horizon, orders) = database.withConnection { implicit c =>
          SQL"select horizon, p, d, q, bp, bd, bq from iaeau_calcul_apprentissages where id = $id"
            .as((SqlParser.int(1) ~ SqlParser.int(2) ~ SqlParser.int(3) ~ SqlParser.int(4) ~ SqlParser.int(5) ~ SqlParser.int(6) ~ SqlParser.int(7))
              .map { case h ~ p ~ d ~ q ~ bp ~ bd ~ bq => (h, Seq(p, d, q, bp, bd, bq)) }.singleOpt)
        }.getOrElse(throw new Exception(s"ARIMA_RUN: unknown learning $learningId"))
        val mode = mergeMode(input)
        val result = forecast(series, horizon, arimaParams(orders, mode))
        val lastDate = new DateTime(series.last._1)
        val rows = result.getForecast.indices.map { i =>
          val value = result.getForecast()(i)
          val sigma = (result.getForecastUpperConf()(i) - value) / ForecastUtil.confidence_constant_95pct
          val date = mode match {
            case "week" => lastDate.plusWeeks(i + 1)
            case "month" => lastDate.plusMonths(i + 1)
            case _ => lastDate.plusDays(i + 1)
          }
          (Seq(date.getMillis.toDouble, value) ++ intervals.flatMap(z => Seq(value - z * sigma, value + z * sigma))).map(IAVal(_))
        }
        val columns = ("date" +: "forecast" +: Seq("30", "50", "80", "90").flatMap(p => Seq(s"min$p", s"max$p")))
          .zipWithIndex.map { case (name, i) => AquasysDataColumn(i + 1, name, if (i == 0) "date" else "number") }
        AquasysData(3, columns, Some("Resultats.csv"), rows)
      case other => throw new Exception(s"Unknown IAEau chain $other")
    }
    jobExecutionId.foreach(je => JobLogUtil.log(je, JobLogUtil.INFO, s"IAEau $chain done for $stationCode", logCode))
    Json.obj("outputs" -> Json.toJson(Seq(output)))
  }

  private def mergeMode(input: JsObject): String =
    (input \ "chainParameters").asOpt[Seq[JsObject]].getOrElse(Nil)
      .find(p => (p \ "name").asOpt[String].contains("MERGE_MODE")).flatMap(p => (p \ "value").asOpt[String]).getOrElse("day")

  private def arimaParams(orders: Seq[Int], mode: String): ArimaParams = {
    val season = mode match { case "week" => 52; case "month" => 12; case _ => 7 }
    new ArimaParams(orders(0), orders(1), orders(2), orders(3), orders(4), orders(5), season)
  }

  private def forecast(series: Seq[(Long, Double)], size: Int, params: ArimaParams) = {
    if (series.length < 3) throw new Exception(s"Not enough measures for ARIMA: ${series.length}")
    Arima.forecast_arima(series.map(_._2).toArray, size, params)
  }
}
