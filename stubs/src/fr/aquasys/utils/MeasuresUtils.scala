// Stand-in for the maker's utilities (fr.aquasys.utils): a station's series up to a date, grouped by
// day, week (WEEK_ prefix) or month (MONTH_ prefix) with MAX, MIN, LAST or, otherwise, the average.
package fr.aquasys.utils

import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.station.model.MeasureDate
import org.joda.time.DateTime

object PiezometryUtils {
  def getPiezoMeasures(idStation: Int, typeId: Int, simulationDate: Option[DateTime] = None, measureGroup: Option[String] = None,
                       hydrogeo: Option[Int] = None)(implicit dao: PiezometerMeasureDao): Seq[MeasureDate] =
    MeasureGroups.group(dao.getMeasures(idStation, typeId, simulationDate, hydrogeo), measureGroup)
}

object HydrometryUtils {
  def getHydroMeasures(idStation: Int, typeId: Int, simulationDate: Option[DateTime] = None, measureGroup: Option[String] = None)
                      (implicit dao: HydroChronicDao): Seq[MeasureDate] =
    MeasureGroups.group(dao.getMeasures(idStation, typeId, simulationDate), measureGroup)
}

private[utils] object MeasureGroups {
  def group(measures: Seq[MeasureDate], measureGroup: Option[String]): Seq[MeasureDate] = measureGroup match {
    case None => measures
    case Some(groupName) =>
      val (period, mode) = groupName.split("_", 2) match {
        case Array(p @ ("WEEK" | "MONTH"), m) => (p, m)
        case _ => ("DAY", groupName)
      }
      def start(date: DateTime) = period match {
        case "WEEK" => date.withDayOfWeek(1).withTimeAtStartOfDay()
        case "MONTH" => date.withDayOfMonth(1).withTimeAtStartOfDay()
        case _ => date.withTimeAtStartOfDay()
      }
      measures.groupBy(m => start(m.date)).toSeq.sortBy(_._1.getMillis).map { case (date, group) =>
        val values = group.sortBy(_.date.getMillis).map(_.value)
        MeasureDate(date, mode match {
          case "MAX" => values.max
          case "MIN" => values.min
          case "LAST" => values.last
          case _ => values.sum / values.size
        })
      }
  }
}
