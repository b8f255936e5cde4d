// Stand-in for the maker's bus client (fr.aquasys.rabbitmq): the body of a job message.
package fr.aquasys.rabbitmq.domain

import play.api.libs.json.{Json, Reads}

case class JobInput(jobId: Long,
                    jobExecutionId: Long,
                    parameters: Option[Seq[String]] = None,
                    filters: Option[Seq[String]] = None,
                    emailsAlert: Option[Seq[String]] = None,
                    alertTypes: Option[Seq[String]] = None,
                    contactsIds: Option[Seq[Int]] = None)

object JobInput {
  implicit val reads: Reads[JobInput] = Json.reads[JobInput]
}
