// Stand-in for an outside mail provider (fr.aquasys.utils): prints each batch instead of sending it.
package fr.aquasys.utils

class MailUtils {
  def sendMailSendEhic(emails: Seq[String], subject: String, message: String): Unit =
    println(s"[MailUtils] to ${emails.mkString(", ")} | $subject\n$message")
}
