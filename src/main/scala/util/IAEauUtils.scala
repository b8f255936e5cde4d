package util

import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.model.{AquasysData, IAEauModel, PredMeasure}
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.utils.StationTypeUtil
import org.joda.time.{DateTime, Days, Months, Weeks}
import play.api.libs.json.JsValue

object IAEauUtils {

  private def outputs(results: JsValue): Seq[AquasysData] = (results \ "outputs").as[Seq[AquasysData]]

  def getAquasysData(results: JsValue, outputId: Int): AquasysData =
    outputs(results).find(_.id == outputId).getOrElse(throw new Exception(s"No IAEau output $outputId"))

  def getAquasysData(results: JsValue, fileName: String): AquasysData =
    outputs(results).find(_.filename.contains(fileName)).getOrElse(throw new Exception(s"No IAEau output $fileName"))

  /** The distance from the simulation date to date, in the model's horizon unit. */
  def getHorizon(model: IAEauModel, simulationDate: DateTime, date: DateTime): Int = {
    val (from, to) = (simulationDate.toLocalDate, date.toLocalDate)
    model.horizonMode match {
      case Some("weeks") => Weeks.weeksBetween(from, to).getWeeks
      case Some("months") => Months.monthsBetween(from, to).getMonths
      case _ => Days.daysBetween(from, to).getDays
    }
  }

  /**
   * Shifts the calculated measures by their gap to the station's last real measure before the
   * simulation date, so the forecast starts from the real level, and gives them that measure's time
   * of day. Without a real measure or a first value, the measures are left as they are.
   */
  def applyHackOnCalculatedMeasures(measures: Seq[PredMeasure], model: IAEauModel, piezometerMeasureDao: PiezometerMeasureDao,
                                    hydroChronicDao: HydroChronicDao): Seq[PredMeasure] = {
    val simulationDate = measures.headOption.map(_.uploadDate)
    val lastReal = StationTypeUtil.StationType(model.stationType) match {
      case StationTypeUtil.PIEZOMETRY => piezometerMeasureDao.getLastMeasure(model.idStation, model.typeId, simulationDate)
        .flatMap(m => (if (model.typeId == -1) m.NGF else m.value).map(v => (m.date, v)))
      case StationTypeUtil.HYDROMETRY => hydroChronicDao.getLastMeasure(model.idStation, model.typeId, simulationDate)
        .flatMap(m => m.value.map(v => (m.date, v)))
      case _ => None
    }
    (lastReal, measures.headOption.flatMap(_.value)) match {
      case (Some((lastDate, lastValue)), Some(firstValue)) =>
        val gap = firstValue - lastValue
        measures.map(m => m.copy(date = m.date.withTime(lastDate.toLocalTime), value = m.value.map(_ - gap), gap = Some(gap)))
      case _ => measures
    }
  }
}
