/*
 * Holds the settings of a calculation period, a mode string plus optional start and end dates and
 * month or day counts, with a Play JSON format that reads and writes it.
 */
package Alerting.controllers.calcul.meteoNappes

import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

case class MeteoNappesParams(dateMode: String,
                             startDateCalculation: Option[DateTime],
                             endDateCalculation: Option[DateTime],
                             nbMonthCalculation: Option[Int],
                             nbDaysCalculation: Option[Int])

object MeteoNappesParams {
  /**
   * The DateTime format imports sit inside this block so the generated format can serialise the
   * date fields without those implicits leaking elsewhere.
   */
  implicit val format: Format[MeteoNappesParams] = {
    import DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
    import ai.x.play.json.Encoders.encoder
    Jsonx.formatCaseClass[MeteoNappesParams]
  }
}
