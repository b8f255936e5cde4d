/*
 * Runs a hydrometry alerting job: for each JSON parameter it loads a station, its data type and
 * latest measure, then either checks a configured threshold or reports that measures have stopped
 * arriving. Open alerts are recorded as events in hydroDao, keyed by station, job id and a string
 * such as "THRESHOLD_<id>" or "MISSING_MEASURE_<hours>". These events let a run send an alert only
 * when one opens and an end notice only when one closes. The three private senders dispatch by
 * alert type to email and SMS, then create or close the matching event. A failure in one parameter
 * is logged and the loop moves on to the next.
 */
package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.constants.AlertTypeContants._
import Alerting.dao.itf.HydroDao
import Alerting.domain.AlertParameter
import Alerting.utils.AlertUtils
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.hydrometry.model.HydroStation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.station.itf.{DataTypeDao, StationThresholdDao}
import fr.aquasys.daeau.station.model.MeasureDate
import fr.aquasys.rabbitmq.domain.JobInput
import Alerting.model.{Measure, Threshold}
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{MathUtil, SmsUtils, StationTypeUtil}
import org.joda.time.DateTime
import play.api.libs.json.{JsNull, Json}

import scala.util.Try

/**
 * All collaborators come in through the implicit constructor, so Guice builds the single instance
 * and the DAOs are also in implicit scope for helpers that need them.
 */
@Singleton
class AlertHydro @Inject()(implicit logUtil: LogUtil, hydroDao: HydroDao, alertUtils: AlertUtils, smsUtils: SmsUtils,
                           hydroChronicDao: HydroChronicDao, hydrometerDao: HydrologicalStationDao,
                           stationThresholdDao: StationThresholdDao, contactDao: ContactDao,
                           dataTypeDao: DataTypeDao){

  def execute(jobInput: JobInput) : Unit = {
    val emails = jobInput.emailsAlert.getOrElse(Nil)
    // Recipients are resolved once and shared by every parameter; with no contact ids the lookup
    // gets an empty list.
    val phoneNumbers = contactDao.getPhoneNumberByIds(jobInput.contactsIds.getOrElse(Nil))
    val alertTypes = jobInput.alertTypes.getOrElse(Nil)
    val jobExecution = jobInput.jobExecutionId

    // The station code argument is empty because this runs once for the whole job, before any
    // station is read.
    alertUtils.logAlertWarningsPhoneNumbersEmails(alertTypes, phoneNumbers, emails, jobExecution, "")

    for (param <- jobInput.parameters.getOrElse(Nil)) {
      // Text that is not JSON becomes JsNull, which fails validation and reaches the error branch
      // instead of throwing; for example "abc" yields a JsError that gets logged.
      Try(Json.parse(param)).getOrElse(JsNull).validate[AlertParameter].fold(
        error => {
          JobLogUtil.log(jobExecution, JobLogUtil.ERROR,"Can't read parameter: " + error, "")
          logUtil.error("Can't read parameter: " + error)
        },
        validate => {
          // Anything thrown for this parameter is caught at the end of the block, so the remaining
          // parameters are still processed.
          try {
            val stationId = validate.stationId
            val thresholdIdOpt = validate.thresholdId
            val typeId = validate.typeId
            // The window is in hours; with the default of 120, a last measure older than five days
            // counts as missing.
            val timeLimitMissingData = validate.timeLinitMissingData.getOrElse(120)
            val station = hydrometerDao.get(stationId)
              .getOrElse(throw new Exception("Station not found : " + stationId.toDouble))
            val stationCode = station.code
              .getOrElse(throw new Exception("Station found with no code : " + stationId.toDouble))

            // A missing typeId looks up id -1; when no data type or decimal count is found, values
            // are rounded to 3 decimals.
            val dataTypeInfo = dataTypeDao.getDataTypesByProjectAndId("SIH", typeId.getOrElse(-1))
            val roundValue = dataTypeInfo.flatMap(_.numberDecimal).getOrElse(3)

            // Without a typeId the measure is read for type 4, whereas the threshold lookup below
            // throws in that case.
            val lastMeasure = hydroChronicDao.getLastMeasure(stationId, typeId.getOrElse(4), Some(new DateTime()))

            // The threshold branch needs a measure inside the window and a threshold id. When
            // there is no last measure at all, neither branch runs and nothing is logged for the
            // station.
            if (lastMeasure.isDefined && lastMeasure.get.date.isAfter(new DateTime().minusHours(timeLimitMissingData))
              && thresholdIdOpt.isDefined) {
              // A threshold matches when its id converts to the requested Int and its dataType
              // string equals typeId as text; for example typeId 4 matches "4".
              val threshold = stationThresholdDao
                .get(stationId.toString, StationTypeUtil.HYDROMETRY)
                .find(t =>
                  t.id.map(_.toInt).contains(thresholdIdOpt.getOrElse(throw new Exception("Threshold id is not defined")))
                    && t.dataType.contains(typeId.getOrElse(throw new Exception("Threshold typeId is not defined")).toString))
                .getOrElse(throw new Exception("Threshold not found for station : " + stationCode))
              // The id is defined here because the find predicate required it to contain the
              // requested id.
              val thresholdId = threshold.id.get.toInt
              // The event is checked before dispatching, so the decision below depends on whether
              // an earlier run already alerted for this threshold.
              val hasAlertEvent = hydroDao.hasAlertEvent(stationId, jobInput.jobId, "THRESHOLD_" + thresholdId)

              // While the measure stays over the threshold, only the first run sends; later runs
              // just log the warning.
              hydroDao.checkMeasure(stationId, jobExecution, threshold) match {
                case (ALERT, Some(measure)) =>
                  if (!hasAlertEvent) {
                    sendAlert(station, jobExecution, jobInput.jobId, thresholdId, emails, phoneNumbers, alertTypes,
                      measure, new Threshold(threshold.name.getOrElse(""), threshold.value))
                  }
                  JobLogUtil.log(jobExecution, JobState.WARNING,
                    alertUtils.getOverrunThresholdMessage(threshold), stationCode)
                // An end notice is sent only if an alert event is still open, and that event is
                // then closed.
                case (NO_ALERT, Some(measure)) =>
                  if (hasAlertEvent) {
                    sendEndAlert(station, jobExecution, jobInput.jobId, thresholdId, emails, alertTypes,
                      phoneNumbers, measure, new Threshold(threshold.name.getOrElse(""), threshold.value))
                    JobLogUtil.log(jobExecution, JobState.SUCCESS, "Measure back to normal", stationCode)
                  } else {
                    JobLogUtil.log(jobExecution, JobState.SUCCESS, "No alert", stationCode)
                  }
                case (NOTHING, None) =>
                  JobLogUtil.log(jobExecution, JobState.SUCCESS, "Nothing to report", stationCode)
              }
            } else if (lastMeasure.isDefined && !lastMeasure.get.date.isAfter(new DateTime().minusHours(timeLimitMissingData))) {
              // The event key includes the window, so the same station watched with two different
              // windows keeps two separate missing-measure events.
              if (!hydroDao.hasAlertEvent(stationId, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)) {
                // m.value.get throws when the last measure has no value, which ends up in the catch
                // below. A data type that was not found is named "Non défini".
                sendAlertNoMeasure(station, lastMeasure.map(m => MeasureDate(m.date, MathUtil.roundAt(roundValue)(m.value.get))),
                  jobExecution, jobInput.jobId, emails, phoneNumbers, alertTypes, timeLimitMissingData, dataTypeInfo.flatMap(_.name).getOrElse("Non défini"))
              }
              // This warning is logged on every run while data is stale, even when no new alert is
              // sent.
              JobLogUtil.log(jobExecution, JobState.WARNING, "Missing measures", stationCode)
            }
            // A fresh measure ends the missing-measure event, so a later outage is alerted again.
            if (lastMeasure.exists(_.date.isAfter(new DateTime().minusHours(timeLimitMissingData)))
              && hydroDao.hasAlertEvent(stationId, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)) {
              // Closing this event lets a later outage trigger a new missing-measure alert.
              hydroDao.closeEvent(stationId, jobInput.jobId, "MISSING_MEASURE_" + timeLimitMissingData)
            }
          } catch {
            // Throwable is caught, so errors as well as exceptions end only the current parameter;
            // the job log records the message under "Job Failed".
            case e: Throwable =>
              JobLogUtil.log(jobExecution, JobState.ERROR, e.getMessage, "Job Failed")
              logUtil.printError(e)
          }
        })
    }
  }

  /**
   * Sends one notice for each requested alert type, then opens the threshold event that stops
   * later runs from sending again.
   */
  private def sendAlert(hydrometer : HydroStation, jobExecutionId : Long, jobId : Long, thresholdId : Int,
                        emails : Seq[String], phoneNumbers : Seq[String], alertTypes : Seq[String], measure : Measure,
                        threshold : Threshold) : Unit = {
    // execute has already thrown if the station has no code, so get succeeds on that path.
    val code = hydrometer.code.get
    val name = hydrometer.name.getOrElse("")
    for(alertType <- alertTypes) {
      alertType match {
        case ALERT_EMAIL =>
          if (emails.nonEmpty) {
            alertUtils.sendMail(code, name, measure, threshold, "Hydro", emails)
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", code)
          }
        case ALERT_SMS =>
          if (phoneNumbers.nonEmpty) {
            // The date is written day-first down to seconds, and the raw measure value is appended
            // after it.
            val smsMessage = "AlertService by ExampleCorp : [" + code + "] " + name + " - Dépassement seuil Hydro: " +
              threshold.title + " - Le " + measure.date.toString("dd/MM/yyyy HH:mm:ss") + " : " + measure.value

            smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), hydrometer.code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", code)
          }
      }
    }

    // The event is created even when the email and phone lists were both empty, so the station
    // still counts as alerted.
    hydroDao.createEvent(hydrometer.id.toInt, jobId, "THRESHOLD_" + thresholdId)
  }

  /**
   * Receives the last measure already rounded by execute and the data type name used in the email.
   */
  private def sendAlertNoMeasure(hydrometer : HydroStation, lastMeasure : Option[MeasureDate],
                                 jobExecutionId : Long, jobId : Long, emails : Seq[String],
                                 phoneNumbers : Seq[String], alertTypes : Seq[String], timeLimitMissingData : Int,
                                 dataTypeName: String): Unit = {
    val code = hydrometer.code.get
    val name = hydrometer.name.getOrElse("")

    for(alertType <- alertTypes) {
      alertType match {
        case ALERT_EMAIL =>
          if (emails.nonEmpty) {
            alertUtils.sendMailNoMeasure(code, name, "Hydro", lastMeasure, emails, timeLimitMissingData, dataTypeName)
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", code)
          }
        case ALERT_SMS =>
          if (phoneNumbers.nonEmpty) {
            // The hour count gets a plural suffix only above 1, so 120 gives "120 heures" and 1
            // gives "1 heure".
            val smsMessage = "AlertService by ExampleCorp : [" + code + "] " + name + " - Aucune mesure depuis au " +
              "moins " + timeLimitMissingData + " " +
              "heure" + (if(timeLimitMissingData>1) "s" else "")

            smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), hydrometer.code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", code)
          }
      }
    }

    // Uses the same window-based key that execute checks and closes.
    hydroDao.createEvent(hydrometer.id.toInt, jobId, "MISSING_MEASURE_" + timeLimitMissingData)
  }

  /**
   * Unlike sendAlert, alertTypes comes before phoneNumbers here, and execute passes them in this
   * order.
   */
  private def sendEndAlert(hydrometer : HydroStation, jobExecutionId : Long, jobId : Long, thresholdId : Int,
                           emails : Seq[String], alertTypes : Seq[String], phoneNumbers : Seq[String],
                           measure : Measure, threshold : Threshold) : Unit = {
    val code = hydrometer.code.get
    val name = hydrometer.name.getOrElse("")

    for(alertType <- alertTypes) {
      alertType match {
        case ALERT_EMAIL =>
          if (emails.nonEmpty) {
            alertUtils.sendMailEndAlert(code, name, measure, threshold, "Hydro", emails)
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", code)
          }
        case ALERT_SMS =>
          if (phoneNumbers.nonEmpty) {
            // The end SMS carries only the station code and name, with no measure value.
            val smsMessage = "AlertService by ExampleCorp : [" + code + "] " + name + " - Retour à la normale"

            smsUtils.sendSms(smsMessage, phoneNumbers, Some(jobExecutionId), hydrometer.code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", code)
          }
      }
    }
    // Closing the threshold event means the next run that finds the measure over the threshold
    // sends a new alert.
    hydroDao.closeEvent(hydrometer.id.toInt, jobId, "THRESHOLD_" + thresholdId)
  }
}
