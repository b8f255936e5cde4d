// Stand-in for the maker's utilities (fr.aquasys.utils): rounding, station types, thresholds and dates.
package fr.aquasys.utils

import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime
import play.api.libs.json._

object MathUtil {
  def roundAt(precision: Int)(value: Double): Double = BigDecimal(value).setScale(precision, BigDecimal.RoundingMode.HALF_UP).toDouble
}

object StationTypeUtil {
  final val PIEZOMETRY = "piezometry"
  final val HYDROMETRY = "hydrometry"
  final val PLUVIOMETRY = "pluviometry"
  private val codes = Map(PIEZOMETRY -> "piezo", HYDROMETRY -> "hydro", PLUVIOMETRY -> "pluvio")

  /** The station type's name, from its name or its code. */
  def StationType(stationType: String): String =
    codes.collectFirst { case (name, code) if stationType == name || stationType == code => name }
      .getOrElse(throw new Exception(s"Unknown station type $stationType"))

  def StationTypeCode(stationType: String): String = codes(StationType(stationType))
}

case class MeasureThresholdState(value: Double, date: DateTime, overrunThresholds: List[StationThreshold])

object ThresholdUtil {
  /** A measure over a threshold's value overruns it. */
  def getMeasureThresholdState(value: Double, date: DateTime, thresholds: List[StationThreshold]): MeasureThresholdState =
    MeasureThresholdState(value, date, thresholds.filter(_.value.exists(value > _)))
}

object DateUtil {
  def setMaxDay(date: DateTime): DateTime = date.withTime(23, 59, 59, 999)
  def getDateWithHour(date: DateTime): String = date.toString("dd/MM/yyyy HH:mm:ss")
  /** A quoted SQL timestamp literal. */
  def getPostgreDate(date: DateTime): String = "'" + date.toString("yyyy-MM-dd HH:mm:ss.SSS") + "'"
}

object StringUtil

object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format(
    Reads {
      case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
      case JsString(text) => scala.util.Try(new DateTime(text)).map(JsSuccess(_)).getOrElse(JsError(s"Bad date $text"))
      case _ => JsError("Date expected")
    },
    Writes(date => JsString(date.toString("yyyy-MM-dd'T'HH:mm:ss"))))
  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(Reads.optionWithNull(datetimeFormat), Writes.OptionWrites(datetimeFormat))
}
