/*
 * Produces ARIMA forecasts for a piezometry or hydrometry station by sending grouped measures to
 * the IAEau service through iaeauCallUtil. A learn step sends the measures and the model orders,
 * stores the learning id it gets back, and moves the model's lastCalcul from 8 to 9. A run step
 * sends the measures with that learning id and turns the result table into predicted measures,
 * plus optional confidence bands. calculateARIMA reuses a stored learning unless there is none or
 * learningMode is set, and in that case it only learns. calculateARIMA_Hot learns, runs and
 * deletes the learning in one call.
 */
package Alerting.controllers.calcul.arima

import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.dao._
import fr.aquasys.daeau.iaeau.iaeauLearning.{IAEauLearning, IAEauLearningDao}
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import _root_.util.IAEauUtils
import fr.aquasys.utils.PiezometryUtils._
import fr.aquasys.utils.HydrometryUtils._
import fr.aquasys.utils.{DateUtil, JobLogUtil, StationTypeUtil}

/**
 * All constructor dependencies are declared implicit, so they are in implicit scope for every call
 * made in this class.
 */
class ARIMA_Controller @Inject()(implicit logUtil: LogUtil, iaeauCallUtil: IAEauCallUtil, piezometerMeasureDao: PiezometerMeasureDao,
                iaeauLearningDao: IAEauLearningDao, jobLogUtil: JobLogUtil, iaeauModelDao: IAEauModelDao,
                predMeasuresDao: PredMeasuresDao, hydroChronicDao: HydroChronicDao,
                sieauParametersDao: SieauParametersDao) extends Producer {

  /**
   * Parameter validation errors are thrown here, whereas calculateARIMA logs them and returns an
   * empty result.
   */
  def calculateARIMA_Hot(model: IAEauModel, logCode: String, stationCode: String, user: String, simulationDate: DateTime): Seq[PredMeasure] = {
    Json.parse(model.params.getOrElse(""))
      .validate[ARIMA_Params]
      .fold(error => {
        throw new Exception("Can't parse ARIMA parameters : " + error.toString)
      }, params => {
        // No job execution id is passed, so nothing is logged to a job and launchRun returns its
        // measures instead of saving them.
        val learning = launchLearn(model, logCode, stationCode, None, params, user, Some(simulationDate))
        val results = launchRun(model, logCode, stationCode, None, params, user, learning, simulationDate)
        // The learning is keyed by station type, station and model, the same key calculateARIMA
        // reads, so deleting it makes the next calculateARIMA learn again.
        iaeauLearningDao.deleteLearning(StationTypeUtil.StationTypeCode(model.stationType), model.idStation, model.idModel)
        results
      })
  }

  def calculateARIMA(model: IAEauModel, logCode: String, stationCode: String, jobExecutionId: Option[Long], user: String, simulationDate: DateTime): Seq[PredMeasure] = {
    Json.parse(model.params.getOrElse(""))
      .validate[ARIMA_Params]
      .fold(error => {
        // The error is only logged when a job execution id exists; either way the empty sequence
        // is returned.
        jobExecutionId.foreach(je => jobLogUtil.log(je, JobState.ERROR, "cant validate ARIMA model parameters : " + JsError.toJson(error).toString, logCode))
        Seq()
      }, params => {
        val learning = iaeauLearningDao.getLearning(StationTypeUtil.StationTypeCode(model.stationType), model.idStation, model.idModel)
        // Learning happens when none is stored or when learningMode forces it; that call only
        // learns and yields no forecast.
        if (learning.isEmpty || params.learningMode){
          if(learning.isDefined) {
            // The previous learning for this station and model is removed before launchLearn
            // creates a new one.
            iaeauLearningDao.deleteLearning(StationTypeUtil.StationTypeCode(model.stationType), model.idStation, model.idModel)
          }
          // Unlike the hot path, no simulation date is passed here, so measures are fetched with
          // simulationDate None.
          launchLearn(model, logCode, stationCode, jobExecutionId, params, user)
          Seq()
        } else {
          // learning is defined in this branch, so get returns the stored learning.
          launchRun(model, logCode, stationCode, jobExecutionId, params, user, learning.get, simulationDate)
        }
      })
  }

  /**
   * Builds the measure group name from the horizon mode; for example, weeks with measureGroupMode
   * "AVERAGE" gives "WEEK_AVERAGE", and days keeps "AVERAGE" unchanged.
   */
  def getGroup(model: IAEauModel, params: ARIMA_Params): String = {
    model.horizonMode match {
      case Some("days") => params.measureGroupMode
      case Some("weeks") => "WEEK_" + params.measureGroupMode
      case Some("months") => "MONTH_" + params.measureGroupMode
      case _ => throw new Exception("Unhandled horizon mode for ARIMA model")
    }
  }
  /**
   * Must accept the same horizon modes as getGroup; it produces a single MERGE_MODE chain
   * parameter with id 6, stamped with the current time.
   */
  def getChainParams(model: IAEauModel): Seq[ChainParameter] = {
    val value = model.horizonMode match {
      case Some("days") => "day"
      case Some("weeks") => "week"
      case Some("months") => "month"
      case _ => throw new Exception("Unhandled horizon mode for ARIMA model")
    }
    ChainParameter(6, "MERGE_MODE", value, new DateTime(), "sieauJob") :: Nil
  }

  def launchLearn(model: IAEauModel, logCode: String, stationCode: String, jobExecutionId: Option[Long],
                  params: ARIMA_Params, user: String, simulationDate: Option[DateTime] = None) = {
    // lastCalcul is set to 8 before learning and to 9 once the learning is stored; launchRun sets
    // it to 1 after saving.
    iaeauModelDao.update(model.idStation, model.stationType, model.copy(lastCalcul = Some(8)), user)
    jobExecutionId.foreach(je => jobLogUtil.log(je, JobState.INFO, "Getting month measures...", logCode))

    // Only piezometry and hydrometry are matched, so any other station type raises a MatchError.
    val measures = (StationTypeUtil.StationType(model.stationType) match {
      case StationTypeUtil.PIEZOMETRY =>
        // A typeId of -1 also requests hydrogeo 1. Each measure becomes a row of date millis
        // followed by its value.
        getPiezoMeasures(model.idStation, model.typeId,
          simulationDate = simulationDate.map(simulationDate => DateUtil.setMaxDay(simulationDate)),
          measureGroup = Some(getGroup(model, params)),
          hydrogeo = if(model.typeId == -1) Some(1) else None
        ).map(m => Seq(IAVal(m.date.getMillis), IAVal(m.value)))
      case StationTypeUtil.HYDROMETRY =>
        getHydroMeasures(model.idStation, model.typeId,
          simulationDate = simulationDate.map(simulationDate => DateUtil.setMaxDay(simulationDate)),
          measureGroup = Some(getGroup(model, params))
        ).map(m => Seq(IAVal(m.date.getMillis), IAVal(m.value)))
    })

    // Table 1 declares two columns in the same order as the rows built above.
    val adMeasures = new AquasysData(
      1,
      dataset = List(
        new AquasysDataColumn(1, "Date", "date"),
        new AquasysDataColumn(2, "Data", "number")),
      filename = Some("data.csv"),
      dataTable = measures
    )

    // This is a single row: horizon, then p, d, q, P, D and Q as doubles, in the order of columns
    // 1 to 7 below. A missing horizon becomes an empty value.
    val parameters = List(Seq(
      IAVal(model.horizon.map(_.toDouble))) ++
      Seq(params.p, params.d, params.q, params.P, params.D, params.Q).map(value => IAVal(value.toDouble))
    )

    val adParameters = new AquasysData(
      3,
      dataset = List(
        new AquasysDataColumn(1, "horizon", "number"),
        new AquasysDataColumn(2, "p", "number"),
        new AquasysDataColumn(3, "d", "number"),
        new AquasysDataColumn(4, "q", "number"),
        new AquasysDataColumn(5, "P", "number"),
        new AquasysDataColumn(6, "D", "number"),
        new AquasysDataColumn(7, "Q", "number")),
      filename = Some("parameter.csv"),
      dataTable = parameters
    )

    // Two override nodes go with the two input tables. Output -1 is requested, and that is the id
    // read back from the results below.
    val input = Json.obj(
      "overrideInputNodes" -> Json.toJson(Seq[Int](2, 3)),
      "outputsToTake" -> Json.toJson[Seq[Int]](Seq(-1)),
      "inputs" -> Json.toJson(List(adMeasures, adParameters)),
      "chainParameters" -> Json.toJson(getChainParams(model))
    )

    jobExecutionId.foreach(je => jobLogUtil.log(je, JobState.INFO, "Call IAEau [Learn]...", logCode))
    val results = iaeauCallUtil.callIAEau("ARIMA_LEARN", input, stationCode, logCode, jobExecutionId)
    // The stored learning takes its id from the learningId of this output table.
    val newLearnAd = IAEauUtils.getAquasysData(results, -1)
    val newLearn = IAEauLearning(
      model.idStation,
      Some(StationTypeUtil.StationTypeCode(model.stationType)),
      Some(model.typeModel),
      newLearnAd.learningId.getOrElse("Unable to get learning ID from ARIMA_LEARN results"),
      new DateTime(),
      None,
      Some(user),
      1,
      None,
      model.idModel
    )
    iaeauLearningDao.createLearning(newLearn)
    iaeauModelDao.update(model.idStation, model.stationType, model.copy(lastCalcul = Some(9)), user)
    jobExecutionId.foreach(je => jobLogUtil.log(je, JobState.SUCCESS, "ARIMA learn is success", logCode))
    // The learning is returned so calculateARIMA_Hot can run with it without reading it back from
    // the DAO.
    newLearn
  }

  def launchRun(model: IAEauModel, logCode: String, stationCode: String, jobExecutionId: Option[Long],
                params: ARIMA_Params, user: String, learning: IAEauLearning, simulationDate: DateTime) = {

    jobExecutionId.foreach(je => jobLogUtil.log(je, JobState.INFO, "Getting month measures...", logCode))
    // Fetches measures the same way as launchLearn, except that the simulation date is always set
    // to its last day.
    val measures = (StationTypeUtil.StationType(model.stationType) match {
      case StationTypeUtil.PIEZOMETRY =>
        getPiezoMeasures(model.idStation, model.typeId,
          simulationDate = Some(DateUtil.setMaxDay(simulationDate)),
          measureGroup = Some(getGroup(model, params)),
          hydrogeo = if(model.typeId == -1) Some(1) else None
        ).map(m => Seq(IAVal(m.date.getMillis), IAVal(m.value)))
      case StationTypeUtil.HYDROMETRY =>
        getHydroMeasures(model.idStation, model.typeId,
          simulationDate = Some(DateUtil.setMaxDay(simulationDate)),
          measureGroup = Some(getGroup(model, params))
        ).map(m => Seq(IAVal(m.date.getMillis), IAVal(m.value)))
    })

    val adMeasures = new AquasysData(
      1,
      dataset = List(
        new AquasysDataColumn(1, "Date", "date"),
        new AquasysDataColumn(2, "Data", "number")),
      filename = Some("data.csv"),
      dataTable = measures
    )

    // Only the measures table is sent, to node 2. The model orders are not resent, and the stored
    // learning is passed through learningId instead.
    val input = Json.obj(
      "overrideInputNodes" -> Json.toJson[Seq[Int]](Seq(2)),
      "outputsToTake" -> Json.toJson[Seq[Int]](Seq(3)),
      "inputs" -> Json.toJson(List(adMeasures)),
      "chainParameters" -> Json.toJson(getChainParams(model))
    )

    // The first cell of each row is the date in millis, so the first and last rows give the bounds
    // of the data sent.
    jobExecutionId.foreach{ je =>
      jobLogUtil.log(je, JobState.INFO, "First date send : "
        + DateUtil.getDateWithHour(new DateTime(measures.head.head.value.get.toLong)), logCode)
      jobLogUtil.log(je, JobState.INFO, "Last date send : "
        + DateUtil.getDateWithHour(new DateTime(measures.last.head.value.get.toLong)), logCode)
      jobLogUtil.log(je, JobState.INFO, "Call IAEau [Run]...", logCode)
    }

    val results = iaeauCallUtil.callIAEau("ARIMA_RUN", input, stationCode, logCode, jobExecutionId, learningId = Some(learning.apprentissageId))
    // In each row of Resultats.csv, column 0 holds the date millis and column 1 the forecast
    // value.
    val resultsAd = IAEauUtils.getAquasysData(results, "Resultats.csv")

    // Results are sorted by date, so head is the earliest forecast, which the following log line
    // reports.
    val resultMeasures = resultsAd
      .data
      .map(d =>
        new PredMeasure(
          idStation = model.idStation,
          idSensor = model.typeId,
          uploadDate = simulationDate,
          date = new DateTime(d.head.value.get.toLong),
          value = d(1).value,
          predictedModel = model.name.getOrElse("ARIMA model"),
          author = user,
          predictedModelType = Some("Prévision"),
          horizon = model.horizon.getOrElse(throw new Exception("Model ARIMA has no horizon...")),
          horizonMode = model.horizonMode.getOrElse(throw new Exception("Model ARIMA has no horizon mode...")),
          horizonDate = IAEauUtils.getHorizon(model, simulationDate, new DateTime(d.head.value.get.toLong))
        )
      ).sortBy(_.date.getMillis)

    jobExecutionId.foreach(je => jobLogUtil.log(je, JobState.INFO, "First date received : "
      + DateUtil.getDateWithHour(resultMeasures.head.date), logCode))

    // The forecast is adjusted by IAEauUtils using stored piezometer and hydrometric measures, and
    // the first adjusted measure supplies gap and lastMeasureDate.
    val hackedMeasures = IAEauUtils.applyHackOnCalculatedMeasures(resultMeasures, model, piezometerMeasureDao, hydroChronicDao)

    // With no gap the bands are unshifted; otherwise each bound is lowered by it, so an upper
    // bound of 12.5 with gap 0.5 gives 12.0.
    val gap = hackedMeasures.headOption.flatMap(x => x.gap).getOrElse(0d)
    // This time of day is copied onto every band date so the bands line up with the forecast
    // points.
    val lastMeasureDate = hackedMeasures.headOption.map(_.date).getOrElse(new DateTime())

    // Confidence interval measures, bounds read from the given result columns
    def getArea(percent: Int, colMin: Int, colMax: Int): Seq[PredMeasure] = {
      // Band rows have no value of their own. A missing bound becomes 0 before the gap is
      // subtracted, and the result is sorted by date like the forecast.
      resultsAd
        .data
        .map(d =>
          new PredMeasure(
            idStation = model.idStation,
            idSensor = model.typeId,
            uploadDate = simulationDate,
            date = new DateTime(d.head.value.get.toLong).withTime(lastMeasureDate.toLocalTime),
            value = None,
            predictedModel = model.name.getOrElse("ARIMA model"),
            valueSup = Some(d(colMax).value.getOrElse(0d) - gap),
            valueInf = Some(d(colMin).value.getOrElse(0d) - gap),
            author = user,
            predictedModelType = Some(s"Intervale de confiance $percent %"),
            gap = Some(gap),
            horizon = model.horizon.getOrElse(throw new Exception("Model ARIMA has no horizon...")),
            horizonMode = model.horizonMode.getOrElse(throw new Exception("Model ARIMA has no horizon mode...")),
            horizonDate = IAEauUtils.getHorizon(model, simulationDate, new DateTime(d.head.value.get.toLong))
          )
        ).sortBy(_.date.getMillis)
    }

    // Bands read column pairs 2/3, 4/5 and 8/9; columns 6 and 7 are not used. A flag that is None
    // or false yields no rows.
    val area30 = if (params.area30.contains(true)) getArea(30, 2, 3) else Seq()
    val area50 = if (params.area50.contains(true)) getArea(50, 4, 5) else Seq()
    val area90 = if (params.area90.contains(true)) getArea(90, 8, 9) else Seq()

    // With a job, the forecast and the bands are saved together, lastCalcul becomes 1 and an empty
    // sequence is returned. Without one, only the adjusted forecast is returned and the bands are
    // dropped.
    jobExecutionId match {
      case Some(je) =>
        jobLogUtil.log(je, JobState.INFO, s"${hackedMeasures.length} calculated measures received. Begin integration...", logCode)
        val imported = predMeasuresDao.setMeasures(
          model.idStation,
          Some(model.idModel),
          Some(model.name.getOrElse("ARIMA model")),
          model.stationType,
          hackedMeasures ++ area30 ++ area50 ++ area90,
          Some(simulationDate))
        // setMeasures returns the number of imported rows, which is logged here.
        jobLogUtil.log(je, JobState.SUCCESS, s"$imported measures successfully imported.", logCode)
        iaeauModelDao.update(model.idStation, model.stationType, model.copy(lastCalcul = Some(1)), user)
        Seq()
      case None =>
        hackedMeasures
    }
  }
}
