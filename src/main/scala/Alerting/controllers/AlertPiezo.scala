/*
 * Runs a piezometer alerting job: each JSON parameter names a station, a data type and optionally
 * a threshold. For each one it reads the last measure and decides whether to raise, end or skip a
 * threshold alert, and whether to raise or close a missing-measure alert. Notices go out by email
 * and/or SMS for each requested alert type. Each notice is recorded as a piezo DAO event keyed
 * "THRESHOLD_<id>" or "MISSING_MEASURE_<hours>", and an open event is what stops repeat notices on
 * later runs and what triggers the end-of-alert message. Parameters are handled independently:
 * parse errors and exceptions are logged against the job execution and the loop moves on.
 */
package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.constants.AlertTypeContants
import Alerting.dao.itf.PiezoDao
import Alerting.domain.AlertParameter
import Alerting.model.{Measure, Threshold}
import Alerting.utils.AlertUtils
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.station.itf.{DataTypeDao, StationThresholdDao}
import fr.aquasys.daeau.station.model.MeasureDate
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{MathUtil, SmsUtils, StationTypeUtil}
import org.joda.time.DateTime
import play.api.libs.json.{JsNull, Json}

import scala.util.Try

@Singleton
class AlertPiezo @Inject()(implicit logUtil: LogUtil,
                           piezoDao: PiezoDao,
                           alertUtils: AlertUtils,
                           smsUtils: SmsUtils,
                           piezometerDaeau: PiezometerDaeau,
                           piezometerMeasureDao: PiezometerMeasureDao,
                           stationThresholdDao: StationThresholdDao,
                           contactDAO: ContactDao,
                           dataTypeDao: DataTypeDao) {

  /**
   * Recipients and alert types are resolved once and shared by every parameter; absent options
   * become empty sequences, so with no alert types nothing is sent although events are still
   * created and logs still written.
   */
  def execute(jobInput: JobInput): Unit = {
    val emails = jobInput.emailsAlert.getOrElse(Seq())
    val phoneNumbers = this.contactDAO.getPhoneNumberByIds(jobInput.contactsIds.getOrElse(Seq()))
    val alertTypes = jobInput.alertTypes.getOrElse(Seq())
    val jobExecution = jobInput.jobExecutionId
    alertUtils.logAlertWarningsPhoneNumbersEmails(alertTypes, phoneNumbers, emails, jobExecution, "")

    (jobInput.parameters.getOrElse(Seq())).foreach { param =>
      // Text that is not valid JSON becomes JsNull, so it fails validation and lands in the error
      // branch instead of throwing out of the loop.
      Try(Json.parse(param)).getOrElse(JsNull).validate[AlertParameter] fold(
        error => {
          JobLogUtil.log(jobExecution, JobLogUtil.ERROR, s"Can't read parameter: $error", "")
          logUtil.error("Can't read parameter: " + error)
        },
        validate => {
          try {
            val stationId = validate.stationId
            val thresholdIdOpt = validate.thresholdId
            val typeId = validate.typeId
            // With the default of 120, a last measure 96 hours old counts as fresh and one 144
            // hours old counts as missing.
            val timeLimitMissingData = validate.timeLinitMissingData.getOrElse(120) // Hours
            val station = this.piezometerDaeau.find(stationId).getOrElse(throw new Exception("Station not found : " + stationId.toDouble))
            val stationCode = station.code
            // A missing typeId is looked up as -1, and rounding falls back to 3 decimals when the
            // type or its decimal count is unknown.
            val dataTypeInfo = dataTypeDao.getDataTypesByProjectAndId("SIES", typeId.getOrElse(-1))
            val roundValue = dataTypeInfo.flatMap(_.numberDecimal).getOrElse(3)

            // This single last measure drives both the threshold check when it is fresh and the
            // missing-measure check when it is stale; with no measure at all none of the three
            // branches below runs.
            val lastMeasure = this.piezometerMeasureDao.getLastMeasure(stationId, typeId.getOrElse(-1), Some(new DateTime()))
            if(lastMeasure.isDefined &&
              lastMeasure.get.date.isAfter(DateTime.now.minusHours(timeLimitMissingData)) &&
              thresholdIdOpt.isDefined) {

              // The threshold must match both the requested id and, as a string, the type id; the
              // typeId throw fires only when a threshold with the matching id is reached and
              // typeId is None, and an empty list raises "Threshold not found".
              val threshold = this.stationThresholdDao.get(stationCode, StationTypeUtil.PIEZOMETRY).find(t =>
                t.id.map(id => id.toInt).contains(thresholdIdOpt.getOrElse(throw new Exception("Threshold id is not defined"))) &&
                  t.dataType.contains(typeId.getOrElse(throw new Exception("Threshold typeId is not defined")).toString)).
                getOrElse(throw new Exception("Threshold not found for station : " + stationCode))
              val thresholdId = threshold.id.get.toInt
              // Read before checkMeasure so the decision below uses the event state as it was
              // before this run.
              val hasAlertEvent = this.piezoDao.hasAlertEvent(stationId, jobInput.jobId, "THRESHOLD_" + thresholdId)

              // Alert without an open event notifies and opens one; alert with an open event only
              // logs again; no alert with an open event sends the end notice and closes it. A
              // status/measure pair outside these cases raises a MatchError, caught below.
              this.piezoDao.checkMeasure(station.id, jobExecution, threshold) match {
                case (AlertTypeContants.ALERT, Some(measure)) => {
                  if (!hasAlertEvent) {
                    sendAlert(station, jobExecution, jobInput.jobId, thresholdId, emails, phoneNumbers,
                      alertTypes, measure, Threshold(threshold.name.getOrElse(""), threshold.value))
                  }
                  // Logged on every run while the threshold is overrun, even when the notice
                  // itself was suppressed.
                  JobLogUtil.log(jobExecution, JobState.WARNING, alertUtils.getOverrunThresholdMessage(threshold), stationCode)

                }
                case (AlertTypeContants.NO_ALERT, Some(measure)) => {
                  if (hasAlertEvent) {
                    sendEndAlert(station, jobExecution, jobInput.jobId, thresholdId, emails, phoneNumbers,
                      alertTypes, measure, Threshold(threshold.name.getOrElse(""), threshold.value))
                    JobLogUtil.log(jobExecution, JobState.SUCCESS, "Measure back to normal", stationCode)

                  } else {
                    JobLogUtil.log(jobExecution, JobState.SUCCESS, "No alert", stationCode)
                  }
                }
                case (AlertTypeContants.NOTHING, None) => {
                  JobLogUtil.log(jobExecution, JobState.SUCCESS, "Nothing to report", stationCode)
                }
              }
            }

            // Exact negation of the freshness test, so a measure dated exactly at the limit counts
            // as missing.
            if (lastMeasure.isDefined && !lastMeasure.get.date.isAfter(DateTime.now.minusHours(timeLimitMissingData))) {
              // The event key contains the hour window, so changing timeLinitMissingData opens a
              // separate event and alerts anew.
              if(!this.piezoDao.hasAlertEvent(stationId, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)) {
                sendAlertNoMeasure(station, lastMeasure.map(m =>
                  MeasureDate(m.date, MathUtil.roundAt(roundValue)(typeId.contains(-1) match {
                    case true => m.NGF.get
                    case false => m.value.get
                  }))),
                  jobExecution, jobInput.jobId, emails, phoneNumbers, alertTypes, timeLimitMissingData, dataTypeInfo.flatMap(_.name).getOrElse("Non défini"))
              }
              // Logged on every stale run, even when the notice was already sent, and tagged with
              // the station id rather than its code.
              JobLogUtil.log(jobExecution, JobState.WARNING, "Missing measures", stationId.toString)
            }
            // A fresh measure ends the missing-measure event, so a later outage is alerted again.
            if (lastMeasure.exists(_.date.isAfter(DateTime.now.minusHours(timeLimitMissingData)))
              && this.piezoDao.hasAlertEvent(stationId, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)) {
              this.piezoDao.closeEvent(stationId, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)
            }
          } catch {
            // Catching Throwable keeps one failing parameter from stopping the remaining ones.
            case e: Throwable =>
              JobLogUtil.log(jobExecution, JobState.ERROR, e.getMessage, "Job Failed")
              logUtil.printError(e)
          }
        }
      )
    }
  }

  /**
   * Each alert type is matched against two cases only, so any other string raises a MatchError
   * before createEvent runs, leaving no event and letting the next run try again.
   */
  private def sendAlert(piezometer: Piezometer, jobExecutionId: Long, jobId: Long, thresholdId: Int,
                        emails: Seq[String], phoneNumbers: Seq[String], alertTypes: Seq[String],
                        measure: Measure, threshold: Threshold): Unit = {
    val code = piezometer.code
    val name = piezometer.name.getOrElse("")
    alertTypes.foreach {
      case AlertTypeContants.ALERT_EMAIL =>
        if(emails.nonEmpty) {
          alertUtils.sendMail(code, name, measure, threshold, "Piezo", emails)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, code)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", code)
        }
      case AlertTypeContants.ALERT_SMS =>
        if(phoneNumbers.nonEmpty) {
          val smsMessage = "Hydralert by Example Water : [" + code + "] " + name +
            " - Dépassement seuil Piezo: " + threshold.title + " - Le " +
            measure.date.toString("dd/MM/yyyy HH:mm:ss") + " : " + measure.value
          smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), Some(code))
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", code)
        }
    }
    // The event is created whether or not any recipient existed, which suppresses further overrun
    // notices until sendEndAlert closes it.
    piezoDao.createEvent(piezometer.id, jobId, "THRESHOLD_" + thresholdId)

  }

  /**
   * Same channel handling as sendAlert, but with the return-to-normal email and SMS; closing the
   * THRESHOLD event lets the next overrun notify again.
   */
  private def sendEndAlert(piezometer: Piezometer, jobExecutionId: Long, jobId: Long, thresholdId: Int, emails: Seq[String], phoneNumbers: Seq[String],
                           alertTypes: Seq[String], measure: Measure, threshold: Threshold): Unit = {
    val code = piezometer.code
    val name = piezometer.name.getOrElse("")
    alertTypes.foreach {
      case AlertTypeContants.ALERT_EMAIL =>
        if(emails.nonEmpty) {
          alertUtils.sendMailEndAlert(code, name, measure, threshold, "Piezo", emails)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, code)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", code)
        }
      case AlertTypeContants.ALERT_SMS =>
        if(phoneNumbers.nonEmpty) {
          val smsMessage = "Hydralert by Example Water : [" + code + "] " + name + " - Retour à la normale"
          smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), Some(code))
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", code)
        }
    }
    piezoDao.closeEvent(piezometer.id, jobId, "THRESHOLD_" + thresholdId)
  }

  /**
   * The email gets the last measure already rounded by the caller. The SMS adds "s" to "heure"
   * when the window exceeds 1, e.g. 120 gives "120 heures" and 1 gives "1 heure".
   */
  private def sendAlertNoMeasure(piezometer: Piezometer, lastMeasure: Option[MeasureDate], jobExecutionId: Long, jobId: Long,
                                 emails: Seq[String], phoneNumbers: Seq[String], alertTypes: Seq[String], timeLimitMissingData: Int,
                                 dataTypeName: String): Unit = {
    val code = piezometer.code
    val name = piezometer.name.getOrElse("")
    alertTypes.foreach {
      case AlertTypeContants.ALERT_EMAIL =>
        if(emails.nonEmpty) {
          alertUtils.sendMailNoMeasure(code, name, "Piezo", lastMeasure, emails, timeLimitMissingData, dataTypeName)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, code)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", code)
        }
      case AlertTypeContants.ALERT_SMS =>
        if(phoneNumbers.nonEmpty) {
          val smsMessage = "Hydralert by Example Water : [" + code + "] " + name +
            " - Aucune mesure depuis au moins " + timeLimitMissingData + " heure" + (if(timeLimitMissingData > 1) "s" else "")
          smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), Some(code))
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", code)
        }
    }
    // This event is closed by execute once a measure inside the window appears, so a later outage
    // is alerted again.
    piezoDao.createEvent(piezometer.id, jobId, "MISSING_MEASURE_" + timeLimitMissingData)
  }

}
