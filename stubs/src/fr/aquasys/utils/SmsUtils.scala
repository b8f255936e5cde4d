// Stand-in for the SMS gateway (fr.aquasys.utils): prints each SMS with its numbers instead of sending it.
package fr.aquasys.utils

class SmsUtils {
  def sendSms(message: String, numbers: Seq[String], jobExecutionId: Option[Long], code: Option[String]): Unit =
    println(s"[SMS] job ${jobExecutionId.getOrElse("-")} [${code.getOrElse("")}] to ${numbers.mkString(", ")}: $message")
}
