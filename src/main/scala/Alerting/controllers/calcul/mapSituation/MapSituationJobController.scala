/*
 * Computes situation maps. For each station of a map, it takes the latest measure of the map's
 * data type up to now, together with the min and max from the level service, and then replaces the
 * map's stored results in one call. Manual runs take map ids from the job parameters, and
 * scheduled runs take every map. Each map has its own try, so a failure goes to the job log and
 * the next map still runs.
 */
package Alerting.controllers.calcul.mapSituation

import javax.inject.{Inject, Singleton}

import Alerting.dao.itf.MapSituationDao
import Alerting.dao.rpc.level.LevelRPCDao
import Alerting.model.{MapSituation, MapSituationResult}
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil
import org.joda.time.DateTime
import play.api.libs.json.Json

@Singleton
class MapSituationJobController @Inject()(implicit logUtil: LogUtil, mapSituationDao: MapSituationDao, levelRPCDao: LevelRPCDao,
                                          piezometerMeasureDao: PiezometerMeasureDao, hydroChronicDao: HydroChronicDao,
                                          pluvioChronicDao: PluvioChronicDao) {

  /** Calculates the maps whose ids are the job's parameters. */
  def launchManuallyMapSituations(jobInput: JobInput): Unit =
    jobInput.parameters.getOrElse(Nil).foreach { param =>
      try {
        // Each parameter is a bare JSON number such as "4"; anything else throws and is logged
        // under the raw text.
        val id = Json.parse(param).as[Int]
        calculate(mapSituationDao.get(id).getOrElse(throw new Exception(s"Map situation $id not found")), jobInput.jobExecutionId)
      } catch {
        case e: Throwable => logError(jobInput.jobExecutionId, param, e)
      }
    }

  /** Calculates every map. */
  def launchScheduledMapSituations(jobInput: JobInput): Unit =
    mapSituationDao.getAll.foreach { map =>
      try calculate(map, jobInput.jobExecutionId)
      catch {
        // Here the job-log code is the map id, while the manual path uses the parameter text.
        case e: Throwable => logError(jobInput.jobExecutionId, map.id.toString, e)
      }
    }

  private def logError(jobExecutionId: Long, code: String, e: Throwable): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Map situation failed : ${e.getMessage}", code)
    logUtil.printError(e)
  }

  /**
   * Returns the last measure's date with an optional value; for piezometers, type id -1 reads the
   * NGF field instead of value. Any other station type falls through the match with a MatchError,
   * which the caller's try logs.
   */
  private def lastMeasure(stationType: String, stationId: Int, typeId: Int): Option[(DateTime, Option[Double])] = {
    val now = Some(new DateTime())
    StationTypeUtil.StationType(stationType) match {
      case StationTypeUtil.PIEZOMETRY => piezometerMeasureDao.getLastMeasure(stationId, typeId, now)
        .map(m => (m.date, if (typeId == -1) m.NGF else m.value))
      case StationTypeUtil.HYDROMETRY => hydroChronicDao.getLastMeasure(stationId, typeId, now).map(m => (m.date, m.value))
      case StationTypeUtil.PLUVIOMETRY => pluvioChronicDao.getLastMeasure(stationId, typeId, now).map(m => (m.date, m.value))
    }
  }

  private def calculate(map: MapSituation, jobExecutionId: Long): Unit = {
    // The stats are fetched once per map for all its stations and then matched by id, so a station
    // absent from them gets no min or max.
    val stats = levelRPCDao.getLevelMinMax(map.stations, map.stationType, map.typeId)
    val results = map.stations.map { stationId =>
      val last = lastMeasure(map.stationType, stationId, map.typeId)
      val stat = stats.find(_.id == stationId)
      // Example: station 7 whose last value is 3.2, with stats min 1 and max 5, gives (map id, 7,
      // its date, 3.2, 1, 5); with no measure, date and value are None.
      MapSituationResult(map.id, stationId, last.map(_._1), last.flatMap(_._2), stat.flatMap(_.min), stat.flatMap(_.max))
    }
    // This is called even when the map has no stations, which clears the previous results.
    mapSituationDao.setResults(map.id, results)
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Map situation ${map.name} calculated for ${results.size} stations", map.id.toString)
  }
}
