/*
 * JSON readers for alert job inputs: test-mail requests, station alert parameters, rain
 * accumulation options, climatic alert parameters, and per-city states of the climatic reply.
 * Optional fields may be missing, while a missing required field makes reading fail.
 */
package Alerting.domain

import play.api.libs.json.{Json, Reads}

case class TestMailInput(testType: String, emails: Seq[String])

object TestMailInput {
  implicit val reads: Reads[TestMailInput] = Json.reads[TestMailInput]
}

/**
 * The macro reader matches JSON keys to field names, so timeLinitMissingData must be written
 * exactly this way in the input.
 */
case class AlertParameter(stationId: Int, thresholdId: Option[Int], typeId: Option[Int], timeLinitMissingData: Option[Int])

object AlertParameter {
  implicit val reads: Reads[AlertParameter] = Json.reads[AlertParameter]
}

case class AlertPluvioOptions(modeCumulPluvio: Option[String] = None, nbHoursCumulPerso: Option[Int] = None)

object AlertPluvioOptions {
  implicit val reads: Reads[AlertPluvioOptions] = Json.reads[AlertPluvioOptions]
}

/**
 * contacts holds codes such as "i12" (contact 12) or "g3" (contact group 3).
 */
case class AlertClimaticParameter(insee: String, apic: Option[Int], vigiecrue: Option[Int], contacts: Seq[String],
                                  email: Option[Boolean], sms: Option[Boolean])

object AlertClimaticParameter {
  implicit val reads: Reads[AlertClimaticParameter] = Json.reads[AlertClimaticParameter]
}

/** One city's state in the AQUA6BO reply. */
case class AlertOutput(insee: String, etat: String)

object AlertOutput {
  implicit val reads: Reads[AlertOutput] = Json.reads[AlertOutput]
}
