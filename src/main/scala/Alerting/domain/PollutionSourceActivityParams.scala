/*
 * Filters of a pollution source activity query read from JSON. Every field is optional, and the
 * two dates are parsed with the imported shared datetimeFormat, which the macro reader finds in
 * scope for DateTime fields.
 */
package Alerting.domain

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class PollutionSourceActivityParams(STEPId: Option[Int],
                                         inActivity: Option[Boolean],
                                         startDate: Option[DateTime],
                                         endDate: Option[DateTime],
                                         parameters: Option[Seq[String]],
                                         icpe: Option[Boolean],
                                         dischargeAgreement: Option[Boolean])

object PollutionSourceActivityParams {
  implicit val reads: Reads[PollutionSourceActivityParams] = Json.reads[PollutionSourceActivityParams]
}
