/*
 * Builds the French texts of alert mails (threshold overrun, return to normal, missing data, and
 * two test mails) and sends each one address at a time through MailDao, which waits for the mail
 * service's answer. It also builds the job-log text of an overrun threshold and warns in the job
 * log when an alert type was asked for with no recipient.
 */
package Alerting.utils

import javax.inject.{Inject, Singleton}

import Alerting.constants.AlertTypeContants
import Alerting.dao.rpc.MailDao
import Alerting.model.{Measure, Threshold}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.station.model.MeasureDate
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.util.JobLogUtil
import org.joda.time.DateTime

/**
 * The alert mails, sent one address at a time through the mail service, in the words of the SMS.
 */
@Singleton
class AlertUtils @Inject()(implicit mailDao: MailDao) {

  /**
   * Formats as day/month/year followed by 24-hour time with seconds.
   */
  private def dateText(date: DateTime) = date.toString("dd/MM/yyyy HH:mm:ss")

  /**
   * Sends sequentially and blocks on each address; an empty list sends nothing, and an exception
   * for one address stops the rest.
   */
  private def send(emails: Seq[String], subject: String, message: String): Unit =
    emails.foreach(email => mailDao.sendMail(email, subject, message))

  def sendMail(code: String, name: String, measure: Measure, threshold: Threshold, stationType: String, emails: Seq[String]): Unit =
    // Subject and body share the same prefix; the body adds the threshold value in parentheses
    // when it is set, then the measure date and value.
    send(emails, s"[$code] $name - Dépassement seuil $stationType: ${threshold.title}",
      s"[$code] $name - Dépassement seuil $stationType: ${threshold.title}${threshold.value.map(v => s" ($v)").getOrElse("")}" +
        s" - Le ${dateText(measure.date)} : ${measure.value}")

  def sendMailEndAlert(code: String, name: String, measure: Measure, threshold: Threshold, stationType: String, emails: Seq[String]): Unit =
    send(emails, s"[$code] $name - Retour à la normale",
      s"[$code] $name - Retour à la normale du seuil $stationType: ${threshold.title} - Le ${dateText(measure.date)} : ${measure.value}")

  def sendMailNoMeasure(code: String, name: String, stationType: String, lastMeasure: Option[MeasureDate], emails: Seq[String],
                        timeLimitMissingData: Int, dataTypeName: String): Unit = {
    // The plural "s" is added only above one hour, so 24 gives "heures", while 1 and 0 give
    // "heure".
    val noMeasure = s"Aucune mesure depuis au moins $timeLimitMissingData heure" + (if (timeLimitMissingData > 1) "s" else "")
    // The last-measure part is dropped when no measure is given.
    send(emails, s"[$code] $name - $noMeasure",
      s"[$code] $name ($stationType) - $noMeasure ($dataTypeName)" +
        lastMeasure.map(m => s" - Dernière mesure le ${dateText(m.date)} : ${m.value}").getOrElse(""))
  }

  def testMailThresholdOverflow(emails: Seq[String]): Unit =
    // Fixed sample: a measure of 12.5 dated now, above a threshold of 10, on a test piezometer.
    sendMail("TEST", "Station de test", Measure(DateTime.now, 12.5), Threshold("Seuil de test", Some(10)), "Piezo", emails)

  def testMailNoMeasure(emails: Seq[String]): Unit =
    // Sample last measure 48 hours old against a 24-hour limit, so the text reports no measure for
    // at least 24 hours.
    sendMailNoMeasure("TEST", "Station de test", "Piezo", Some(MeasureDate(DateTime.now.minusHours(48), 12.5)), emails, 24, "Niveau")

  /** The job-log line of an overrun threshold. */
  def getOverrunThresholdMessage(threshold: StationThreshold): String =
    // A missing name leaves the text ending in "seuil ", and a missing value adds nothing.
    s"Dépassement du seuil ${threshold.name.getOrElse("")}${threshold.value.map(v => s" ($v)").getOrElse("")}"

  /** Logs an alert type that was asked for and has no recipient. */
  def logAlertWarningsPhoneNumbersEmails(alertTypes: Seq[String], phoneNumbers: Seq[String], emails: Seq[String],
                                         jobExecutionId: Long, code: String): Unit = {
    // The two checks are independent, so both warnings can be logged for the same code.
    if (alertTypes.contains(AlertTypeContants.ALERT_EMAIL) && emails.isEmpty)
      JobLogUtil.log(jobExecutionId, JobState.WARNING, "Email alert asked without any email address", code)
    if (alertTypes.contains(AlertTypeContants.ALERT_SMS) && phoneNumbers.isEmpty)
      JobLogUtil.log(jobExecutionId, JobState.WARNING, "SMS alert asked without any phone number", code)
  }
}
