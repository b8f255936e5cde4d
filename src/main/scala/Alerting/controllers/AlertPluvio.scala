/*
 * Runs one rain-gauge alerting job, checking each station named in the job's JSON parameters
 * against its latest measure. A measure over its threshold opens a threshold alert, and a later
 * measure back under it ends that alert. A measure older than the allowed gap raises a
 * missing-measure alert. Alert state between runs is kept as pluvioDao events keyed by station,
 * job id and a label ("THRESHOLD_<id>" or "MISSING_MEASURE_<hours>"), so email and SMS go out only
 * when an event is opened or closed. The filters are read once and shared by every parameter, and
 * each parameter runs in its own try so a failing station does not stop the others.
 */
package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.constants.AlertTypeContants
import Alerting.dao.itf.PluvioDao
import Alerting.domain.{AlertParameter, AlertPluvioOptions}
import Alerting.model.{Measure, Threshold}
import Alerting.utils.AlertUtils
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.pluviometry.itf.{PluvioChronicDao, PluviometerDao}
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.station.itf.{DataTypeDao, StationThresholdDao}
import fr.aquasys.daeau.station.model.MeasureDate
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{MathUtil, SmsUtils, StationTypeUtil}
import org.joda.time.DateTime
import play.api.libs.json.{JsNull, Json, Reads}

import scala.util.Try

@Singleton
class AlertPluvio @Inject()(implicit logUtil: LogUtil, pluvioDao: PluvioDao, alertUtils: AlertUtils,
                            smsUtils: SmsUtils, pluviometerDao: PluviometerDao, pluviometerMeasureDao: PluvioChronicDao,
                            stationThresholdDao: StationThresholdDao, contactDAO: ContactDao,
                            dataTypeDao: DataTypeDao) {
  /**
   * Emails, phone numbers and alert types are resolved once and reused for every parameter.
   */
  def execute(jobInput: JobInput): Unit = {
    val emails = jobInput.emailsAlert.getOrElse(List())
    val phoneNumbers = contactDAO.getPhoneNumberByIds(jobInput.contactsIds.getOrElse(List()))
    val alertTypes: Seq[String] = jobInput.alertTypes.getOrElse(List())
    val jobExecution = jobInput.jobExecutionId
    // Filters are optional, so absent or empty filters give AlertPluvioOptions() defaults. Filters
    // that cannot be read throw here, outside the per-parameter try, which ends the whole run
    // before any station is checked.
    val filters: AlertPluvioOptions = getFilters[AlertPluvioOptions](jobInput, jobExecution, AlertPluvioOptions(), isOptionnal = true)

    alertUtils.logAlertWarningsPhoneNumbersEmails(alertTypes, phoneNumbers, emails, jobExecution, "")

    // Unparseable JSON is turned into JsNull so it fails validation and is logged through the
    // error branch instead of throwing out of the loop.
    jobInput.parameters.getOrElse(List()).foreach( param =>  Try(Json.parse(param)).getOrElse(JsNull).validate[AlertParameter].fold(
      error => {
        JobLogUtil.log(jobExecution, JobLogUtil.ERROR, "Can't read parameter: " + error, "")
        logUtil.error("Can't read parameter: " + error)
      },
      validate => {

        try {
          val stationId = validate.stationId
          val thresholdIdOpt = validate.thresholdId
          val typeId = validate.typeId
          // Freshness window in hours, defaulting to 120. A measure 100 hours old counts as fresh,
          // and one 121 hours old counts as missing.
          val timeLimitMissingData : Int = validate.timeLinitMissingData.getOrElse(120)
          val station = pluviometerDao.get(stationId).getOrElse(throw new Exception("Station not found : " + stationId))
          val stationCode = station.code.getOrElse(throw new Exception("Station found with no code : " + stationId))
          // A missing typeId looks up id -1. When no data type or decimal count is found,
          // roundValue falls back to 3.
          val dataTypeInfo = dataTypeDao.getDataTypesByProjectAndId("SIP", typeId.getOrElse(-1))
          val roundValue = dataTypeInfo.flatMap(_.numberDecimal).getOrElse(3)

          val lastMeasure = pluviometerMeasureDao.getLastMeasure(stationId, typeId.getOrElse(1), Some(new DateTime()))
          // The threshold check needs both a fresh measure and a thresholdId. A fresh measure
          // without a thresholdId, or no measure at all, skips both branches below.
          if(lastMeasure.nonEmpty && lastMeasure.head.date.isAfter(DateTime.now().minusHours(timeLimitMissingData)) && thresholdIdOpt.isDefined) {
            // The threshold must match both the id and the data type, compared as a string. With
            // && short-circuiting, a missing typeId throws only once some threshold's id matches.
            val threshold = stationThresholdDao.get(stationCode, StationTypeUtil.PLUVIOMETRY).find(threshold =>
              threshold.id.map(id => id.toInt).contains(thresholdIdOpt.getOrElse(throw new Exception("Threshold id is not defined")))
              && threshold.dataType.contains(typeId.getOrElse(throw new Exception("Threshold typeId is not defined")).toString)
            ).getOrElse(throw new Exception("Threshold not found for station : " + stationCode))
            val thresholdId = threshold.id.get.toInt

            // The open-event state is read before checkMeasure, so the choice between alert, end
            // alert and silence uses the state from the start of this run.
            val hasAlertEvent: Boolean = pluvioDao.hasAlertEvent(stationId, jobInput.jobId, "THRESHOLD_" + thresholdId)
            pluvioDao.checkMeasure(station.id, jobExecution, threshold, lastMeasure.get, filters.modeCumulPluvio, filters.nbHoursCumulPerso) match {
              // The alert is sent only when no threshold event is open, but the overrun warning is
              // logged on every run while the measure stays over the threshold.
              case (AlertTypeContants.ALERT, Some(measure)) =>
                if (!hasAlertEvent) {
                  sendAlert(station, jobExecution, jobInput.jobId, thresholdId, emails, phoneNumbers, alertTypes, measure,
                    Threshold(threshold.name.getOrElse(""), threshold.value))
                }
                JobLogUtil.log(jobExecution, JobState.WARNING, alertUtils.getOverrunThresholdMessage(threshold), stationCode)
              // Under the threshold with an open event, sendEndAlert notifies and closes the
              // event. Without an open event, nothing is sent.
              case (AlertTypeContants.NO_ALERT, Some(measure)) =>
                if (hasAlertEvent){
                  sendEndAlert(station, jobExecution, jobInput.jobId, thresholdId, emails, phoneNumbers, alertTypes, measure,
                    Threshold(threshold.name.getOrElse(""), threshold.value))
                  JobLogUtil.log(jobExecution, JobState.SUCCESS, "Measure back to normal", stationCode)
                } else {
                  JobLogUtil.log(jobExecution, JobState.SUCCESS, "No alert", stationCode)
                }
              // NOTHING pairs only with no measure from checkMeasure, and is just logged as
              // success.
              case (AlertTypeContants.NOTHING, None) =>
                JobLogUtil.log(jobExecution, JobState.SUCCESS, "Nothing to report", stationCode)
            }
          } else if(lastMeasure.nonEmpty && ! lastMeasure.head.date.isAfter(DateTime.now.minusHours(timeLimitMissingData))){
            val hasAlertEvent: Boolean = pluvioDao.hasAlertEvent(station.id, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)
            if(!hasAlertEvent) {
              // The last measure's value is rounded with the data type's decimal count before
              // being passed to the no-measure mail.
              sendAlertNoMeasure(station, lastMeasure.map(m => MeasureDate(m.date, MathUtil.roundAt(roundValue)(m.value.get))),
                jobExecution, jobInput.jobId, emails, phoneNumbers, alertTypes, timeLimitMissingData,
                dataTypeInfo.flatMap(x => x.name).getOrElse("Non défini"))
            }
            // This warning is logged against the station id, while the other logs use the station
            // code.
            JobLogUtil.log(jobExecution, JobLogUtil.WARNING, "Missing measures", stationId.toString)
          }
          // A fresh measure ends the missing-measure event, so a later outage is alerted again.
          if(lastMeasure.exists(_.date.isAfter(DateTime.now.minusHours(timeLimitMissingData)))
            && pluvioDao.hasAlertEvent(station.id, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)) {
            pluvioDao.closeEvent(station.id, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)
          }
        }catch {
          // Throwable is caught per parameter, so a lookup that throws, such as an unknown station
          // or threshold, logs an error and the loop moves on to the next parameter.
          case e: Throwable =>
            JobLogUtil.log(jobExecution, JobState.ERROR, e.getMessage, "Job Failed")
            logUtil.printError(e)
        }
      })
    )
  }

  /**
   * Sends one notification per requested alert type, then always opens the THRESHOLD event, even
   * when alertTypes is empty or no recipient exists. That blocks repeat alerts until the event is
   * closed.
   */
  private def sendAlert(pluviometer: Pluviometer, jobExecutionId: Long, jobId: Long, thresholdId: Int, emails: Seq[String], phoneNumbers: Seq[String], alertTypes: Seq[String], measure: Measure, threshold: Threshold) {
    val code = pluviometer.code.getOrElse("")
    val name = pluviometer.name.getOrElse("")
    for(alertType <- alertTypes){
      alertType match {
        case AlertTypeContants.ALERT_EMAIL =>
          if(emails.nonEmpty) {
            alertUtils.sendMail(code, name, measure, threshold, "Pluvio", emails)
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "Email sent to : " + emails, code)
          } else {
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "No emails to send", code)
          }
        case AlertTypeContants.ALERT_SMS =>
          if(phoneNumbers.nonEmpty) {
            // The SMS names the threshold title and the measure's date formatted as dd/MM/yyyy
            // HH:mm:ss, followed by the unrounded measure value.
            val smsMessage = "AlertHub by Example Corp : [" + code + "] " + name + " - Dépassement seuil Pluvio: " + threshold.title + " - Le " +
              measure.date.toString("dd/MM/yyyy HH:mm:ss") + " : " + measure.value
            smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), Some(code))
          } else {
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "No sms to send", code)
          }
      }
    }
    pluvioDao.createEvent(pluviometer.id, jobId, "THRESHOLD_" + thresholdId)
  }
  /**
   * Mirrors sendAlert for the return to normal, and closes the same "THRESHOLD_" + thresholdId
   * event that sendAlert opened.
   */
  private def sendEndAlert(pluviometer: Pluviometer, jobExecutionId: Long, jobId: Long, thresholdId: Int, emails: Seq[String], phoneNumbers: Seq[String], alertTypes: Seq[String], measure: Measure, threshold: Threshold) {
    val code = pluviometer.code.getOrElse("")
    val name = pluviometer.name.getOrElse("")
    for(alertType <- alertTypes){
      alertType match {
        case AlertTypeContants.ALERT_EMAIL =>
          if(emails.nonEmpty){
            alertUtils.sendMailEndAlert(code, name, measure, threshold, "Pluvio", emails)
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "Email sent to : " + emails, code)
          } else {
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "No emails to send", code)
          }
        case AlertTypeContants.ALERT_SMS =>
          if(phoneNumbers.nonEmpty) {
            val smsMessage = "AlertHub by Example Corp : [" + code + "] " + name + " - Retour à la normale"
            smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), Some(code))
          } else {
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "No sms to send", code)
          }
      }
    }
    pluvioDao.closeEvent(pluviometer.id, jobId, "THRESHOLD_" + thresholdId)
  }
  /**
   * The event label embeds the hour limit, so an event opened under one limit is not found after
   * the limit changes, and a new alert would be sent.
   */
  private def sendAlertNoMeasure(pluvio: Pluviometer, lastMeasure: Option[MeasureDate], jobExecutionId: Long, jobId: Long, emails: Seq[String], phoneNumbers: Seq[String], alertTypes: Seq[String], timeLimitMissingData: Int, dataTypeName: String) {
    val code = pluvio.code.getOrElse("")
    val name = pluvio.name.getOrElse("")
    for (alertType <- alertTypes) {
      alertType match {
        case AlertTypeContants.ALERT_EMAIL =>
          if(emails.nonEmpty){
            alertUtils.sendMailNoMeasure(code, name, "Pluvio", lastMeasure, emails, timeLimitMissingData, dataTypeName)
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "Email sent to : " + emails, code)
          } else {
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "No emails to send", code)
          }
        case AlertTypeContants.ALERT_SMS =>
          if(phoneNumbers.nonEmpty) {
            // Pluralises the hour word when the limit is above 1: a limit of 1 gives "1 heure",
            // and 120 gives "120 heures".
            val smsMessage = "AlertHub by Example Corp : [" + code + "] " + name + " - Aucune mesure depuis au moins " +
              timeLimitMissingData + " heure" + (if(timeLimitMissingData > 1) "s" else "")
            smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), Some(code))
          } else {
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "No sms to send", code)
          }
      }
    }

    // The event is opened after notifying, so later stale runs with this same limit stay silent
    // until a fresh measure closes it.
    pluvioDao.createEvent(pluvio.id, jobId, "MISSING_MEASURE_" + timeLimitMissingData)
  }

  /**
   * Only the first string in jobParameters.filters is read. None or an empty list returns default
   * when isOptionnal is true, and otherwise logs and throws. A string that parses but does not
   * validate as A logs the error and throws, and a string that is not JSON makes Json.parse throw.
   */
  def getFilters[A](jobParameters: JobInput, jobExecutionId: Long, default: A, isOptionnal: Boolean = false)
                             (implicit rds: Reads[A]): A = {
    if (jobParameters.filters.isEmpty || jobParameters.filters.get.isEmpty) {
      if(!isOptionnal) {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validate Json : filters", "")
        throw new Exception("Filters are empty")
      }
      default

    } else {
      Json.parse(jobParameters.filters.get.head).validate[A].fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validate Json : filters, " + error, "")
          throw new Exception("Unable to parse filters")
        },
        value => value
      )
    }
  }
}
