/*
 * Runs a MeteoNappes forecast for one piezometer and stores the predicted series.
 * calculateMeteoNappes validates the model's JSON parameters, reads the account from
 * SieauParametersDao, fetches the remote model id over RPC through getMeteoNappesModelId, obtains
 * a bearer token and posts a compute request over the chosen date range. The six returned series
 * become PredMeasure rows through formatMeasures, which works out each row's horizon in days from
 * one shared simulation date. The whole set is then written with PredMeasuresDao. Each remote call
 * blocks for up to five minutes, and progress is logged to the job under one code.
 */
package Alerting.controllers.calcul.meteoNappes

import javax.inject.Inject

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.model.{IAEauModel, PredMeasure}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, Days}
import play.api.libs.json._
import play.api.libs.ws.WSClient
import _root_.util.IAEauUtils

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * Keeps no mutable state: each step in calculateMeteoNappes blocks on Await before the next one
 * starts, so calls run strictly in order on the caller's thread.
 */
class MeteoNappesController @Inject()(implicit logUtil: LogUtil, ws: WSClient, iaeauCallUtil: IAEauCallUtil,
                                      piezometerMeasureDao: PiezometerMeasureDao, predMeasuresDao: PredMeasuresDao,
                                      hydroChronicDao: HydroChronicDao, sieauParametersDao: SieauParametersDao)
  extends Producer {
  /**
   * The pattern has no separator between day and hour because formatMeasures strips the "T" from
   * API dates before parsing, so date and time run together.
   */
  val dtf = DateTimeFormat.forPattern("YYYY-MM-ddHH:mm:ss")

  /** The MeteoNappes API's base URL, from the setting METEONAPPES_URL. */
  val meteoNappesUrl: String = sys.env.getOrElse("METEONAPPES_URL", "https://api.meteeaunappes.brgm.fr")

  def calculateMeteoNappes(model: IAEauModel, piezo: Piezometer)(implicit jobExecutionId: Long): Unit = {
    // Combines model type, piezometer code and model id so that every log line of one run can be
    // grouped.
    val logCode = s"${model.typeModel}-${piezo.code}-${model.idModel}"
    Json.parse(model.params.getOrElse("")).validate[MeteoNappesParams].fold(
      error => JobLogUtil.log(jobExecutionId, JobState.ERROR, s"cant validate MeteoNappes model parameters : " +
        JsError.toJson(error).toString(), logCode),
      params => {
        (sieauParametersDao.getString("MeteoNappesEmail"), sieauParametersDao.getString("MeteoNappesPassword")) match {
          // Both settings must be present; if either is missing, control falls to the last case
          // and the job fails with an exception.
          case (Some(email), Some(password))=>
            // find model id
            val meteoNappesModelId = getMeteoNappesModelId(piezo.id)

            meteoNappesModelId match {
              case None => throw new Exception("No MeteoNappes model found")
              case Some(meteoNappesModelId) =>
                // authenticate
                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Authenticating to MeteoNappes...", logCode)

                val json = Json.obj(
                  "email" -> email,
                  "password" -> password
                )

                // Blocks for up to five minutes; a response without a "token" field throws, and a
                // token that is not a string fails in as[String].
                val token = (Await.result(ws.url(meteoNappesUrl + "/Authorize/authenticate").withRequestTimeout(5.minutes).
                  post(json), 5.minutes).json \ "token").toOption.getOrElse(throw new Exception("Error while getting auth token")).as[String]

                val authorization = ("Authorization", s"Bearer $token")

                // recalculate model
                // define start and end dates
                val startDate = params.dateMode match {
                  // In "dates" mode both calculation dates must be set, or get throws
                  // NoSuchElementException.
                  case "dates" => params.startDateCalculation.get
                  // Outside "dates" mode the start is the current time, whichever branch matches.
                  case _ => params.nbMonthCalculation match {
                      case Some(nbMonth) => new DateTime()
                      case None => new DateTime()
                    }
                }

                val endDate = params.dateMode match {
                  case "dates" => params.endDateCalculation.get
                  case _ => params.nbMonthCalculation match {
                    // A month count takes precedence over a day count: with nbMonthCalculation = 3
                    // the end is three months from now; with no month count and nbDaysCalculation
                    // = 10 it is ten days from now, and get throws if both are absent.
                    case Some(nbMonth) => new DateTime().plusMonths(nbMonth)
                    case None => new DateTime().plusDays(params.nbDaysCalculation.get)
                  }
                }

                // Times are dropped and each date is sent as midnight UTC; "save" false asks the
                // API for results without storing the run remotely.
                val bodyCompute = Json.obj(
                  "save" -> false,
                  "dateDebut" ->  s"${startDate.toString("YYYY-MM-dd")}T00:00:00.000Z",
                  "dateFin" -> s"${endDate.toString("YYYY-MM-dd")}T00:00:00.000Z"
                )

                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Recalculate model and getting measures...", logCode)
                // Only the first element of the "result" array is used; a missing field or an
                // empty array throws.
                val allMeasures = (Await.result(ws.url(meteoNappesUrl + "/Model/compute/"
                  + meteoNappesModelId).withRequestTimeout(5.minutes).withHeaders(authorization).post(bodyCompute), 5.minutes)
                  .json \ "result").get.as[JsArray].head

                // One simulation date for every measure and for the stored run: the current time when the
                // model has none.
                val runModel = model.copy(simulationDate = Some(model.simulationDate.getOrElse(new DateTime())))

                // Each of the six forecast arrays is tagged with its own series name and colour
                // and concatenated in a fixed order; a missing key throws.
                val allSeries: Seq[PredMeasure] = formatMeasures((allMeasures \ "prev_NoRain").get.as[JsArray].value.toSeq, "meteeauNappes_prev_NoRain",
                  "#c71585", runModel) ++ formatMeasures((allMeasures \ "prev_10").get.as[JsArray].value.toSeq,"meteeauNappes_prev_10",
                  "#feac15", runModel) ++ formatMeasures((allMeasures \ "prev_20").get.as[JsArray].value.toSeq, "meteeauNappes_prev_20",
                  "#ffd700", runModel) ++ formatMeasures((allMeasures \ "prev_50").get.as[JsArray].value.toSeq, "meteeauNappes_prev_50",
                  "#90ee90", runModel) ++ formatMeasures((allMeasures \ "prev_80").get.as[JsArray].value.toSeq, "meteeauNappes_prev_80",
                  "#00bfff", runModel) ++ formatMeasures((allMeasures \ "prev_90").get.as[JsArray].value.toSeq, "meteeauNappes_prev_90",
                  "#0000cd", runModel)

                JobLogUtil.log(jobExecutionId, JobState.INFO, s"${allSeries.length} measures received. Begin integration...", logCode)

                // setMeasures returns the count that is logged as imported, and it receives the
                // same simulation date carried by every measure.
                val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel), Some(model.name
                  .getOrElse("MeteeauNappes model")), StationTypeUtil.PIEZOMETRY, allSeries, runModel.simulationDate)
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$imported measures successfully imported.", logCode)
            }

          case (_, _) =>
            throw new Exception("No Meteau Nappes account. Please set the Meteau Nappes account on admin settings.")
        }
      }
    )
  }

  /**
    * Format measures
    * @param measures measures to format
    * @param serieName serie name
    * @param color serie color
    * @param model IAEau model
    * @return formated measures
    */
  def formatMeasures(measures: Seq[JsValue], serieName: String, color: String, model: IAEauModel): Seq[PredMeasure] = {
    // The model's horizon and horizon mode are required: if either is missing, the first measure
    // throws and nothing is returned.
    val formated = measures.map( js => {
      // Removing "T" lets an ISO-style "date" string match dtf; a string in any other shape fails
      // to parse and throws.
      val date = dtf.parseDateTime((js \ "date").get.as[String].replace("T", ""))
      val idStation = model.idStation
      val typeId = model.typeId
      val value = (js \ "value").get.as[Double]
      // When called from calculateMeteoNappes the model already carries a simulation date, so the
      // fallback is not reached there.
      val simulationDate = model.simulationDate.getOrElse(new DateTime())
      val updateLogin = model.updateLogin.getOrElse("MeteeauNappes model")
      val name = model.name.getOrElse("MeteeauNappes model")
      val horizon = model.horizon.getOrElse(throw new Exception("Model MeteeauNappes has no horizon..."))
      val horizonMode = model.horizonMode.getOrElse(throw new Exception("Model MeteeauNappes has no horizon mode..."))

      // Signed whole-day gap between simulation day and measure day: a measure five days after the
      // simulation date gets 5, and one two days before gets -2.
      val nbDays = Days.daysBetween(simulationDate.toLocalDate, date.toLocalDate).getDays

      PredMeasure(idStation, typeId, simulationDate, date, Some(value),
        author = updateLogin, predictedModel = name, predictedModelType = Some(serieName), horizon = horizon,
        horizonMode = horizonMode, horizonDate = nbDays)
    })

      // Returns the result of this IAEauUtils call instead of the raw formatted list, passing
      // along both DAOs.
      IAEauUtils.applyHackOnCalculatedMeasures(formated, model, piezometerMeasureDao, hydroChronicDao)
  }

  /**
    * Get MeteoNappes model id through RPC
    * @param idPiezo piezo numeric id
    * @return model id
    */
  def getMeteoNappesModelId(idPiezo: Int): Option[Int] = {
    (Await.result(sendRPC[JsValue](PiezometryRouting.PIEZOMETER_MODEL_METEO_NAPPES_ID_READ, Json.obj("id" -> idPiezo).toString),
      5.minutes) \ "modelId").get.asOpt[Int]
  }

}
