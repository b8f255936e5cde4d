/*
 * Runs the model calculations of a job. Each parameter is a JSON ModelCalculParameter, whose IAEau
 * model is loaded and dispatched by typeModel to the ARIMA or METEO_NAPPES calculation. The
 * scheduled and manual entry points differ only in the function that picks a simulation date from
 * the model. Each failure is caught for its own parameter, written to the job log under the raw
 * parameter text and printed, so the remaining models still run.
 */
package Alerting.controllers.calcul

import javax.inject.{Inject, Singleton}

import Alerting.controllers.calcul.arima.ARIMA_Controller
import Alerting.controllers.calcul.meteoNappes.MeteoNappesController
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.iaeau.dao.IAEauModelDao
import fr.aquasys.daeau.iaeau.model.IAEauModel
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/** One job parameter: the model of a station, e.g. {"stationType":"piezometry","stationId":1,"idModel":2}. */
case class ModelCalculParameter(stationType: String, stationId: Int, idModel: Int)

object ModelCalculParameter {
  /**
   * Every field is required, so a JSON value missing stationId or holding a non-integer idModel
   * makes the parse below throw.
   */
  implicit val reads: Reads[ModelCalculParameter] = Json.reads[ModelCalculParameter]
}

@Singleton
class ModelCalculController @Inject()(implicit logUtil: LogUtil, iaeauModelDao: IAEauModelDao, arimaController: ARIMA_Controller,
                                      meteoNappesController: MeteoNappesController, piezometerDaeau: PiezometerDaeau,
                                      hydrologicalStationDao: HydrologicalStationDao) {

  /** Calculates each model at the current time. */
  def calculateModelsScheduled(jobInput: JobInput): Unit = calculateModels(jobInput, _ => new DateTime())

  /** Calculates each model at its simulation date, or at the current time when it has none. */
  def calculateModelsManually(jobInput: JobInput): Unit = calculateModels(jobInput, _.simulationDate.getOrElse(new DateTime()))

  private def calculateModels(jobInput: JobInput, simulationDate: IAEauModel => DateTime): Unit = {
    implicit val jobExecutionId: Long = jobInput.jobExecutionId
    // With no parameters the loop is empty and nothing is logged.
    jobInput.parameters.getOrElse(Nil).foreach { param =>
      // Each model has its own try, so a failing model is logged and the next one runs.
      try {
        val parameter = Json.parse(param).as[ModelCalculParameter]
        // Anything StationType throws for an unknown type text ends in the catch below, like any
        // other failure.
        val stationType = StationTypeUtil.StationType(parameter.stationType)
        val model = iaeauModelDao.get(parameter.stationId, stationType, parameter.idModel)
          .getOrElse(throw new Exception(s"Model ${parameter.idModel} not found for station ${parameter.stationId}"))
        // The date is resolved before dispatch: the scheduled path ignores the model, and the
        // manual path uses its simulationDate when set.
        val date = simulationDate(model)
        model.typeModel match {
          case "ARIMA" =>
            // ARIMA needs a station code. Piezometers give it directly, and every other type is
            // looked up as a hydrological station whose code is optional, so a missing code fails
            // like a missing station.
            val stationCode = (stationType match {
              case StationTypeUtil.PIEZOMETRY => piezometerDaeau.find(model.idStation).map(_.code)
              case _ => hydrologicalStationDao.get(model.idStation).flatMap(_.code)
            }).getOrElse(throw new Exception(s"Station ${model.idStation} not found"))
            // The run name joins type, code and model id, e.g. model 2 on station code X123 gives
            // "ARIMA-X123-2".
            arimaController.calculateARIMA(model, s"${model.typeModel}-$stationCode-${model.idModel}", stationCode,
              Some(jobExecutionId), "sieauJob", date)
          case "METEO_NAPPES" =>
            val piezometer = piezometerDaeau.find(model.idStation).getOrElse(throw new Exception(s"Piezometer ${model.idStation} not found"))
            // METEO_NAPPES gets its date inside a copy of the model instead of as a separate
            // argument.
            meteoNappesController.calculateMeteoNappes(model.copy(simulationDate = Some(date)), piezometer)
          case other => throw new Exception(s"Unhandled model type $other")
        }
      } catch {
        // Everything thrown, fatal errors included, is logged with the raw parameter text as the
        // job-log code.
        case e: Throwable =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Model calculation failed : ${e.getMessage}", param)
          logUtil.printError(e)
      }
    }
  }
}
