/*
 * Runs a climatic alert job. It reads per-city thresholds from the job's JSON parameters and
 * fetches current apic and vigicrueflash levels for those cities from the service at AQUA6BO_URL.
 * It then opens or closes a stored event for each city, type and threshold. execute splits the
 * parameters into one list per type and hands each list to threatmentAlert, which compares each
 * city's level to its threshold and calls createAlert or endAlert. Those two consult cityAlertDao,
 * so a start or end notice goes out only when the stored event state changes. sendStartAlert or
 * sendEndAlert then fill an HTML template and send mail and SMS to the city's contacts.
 */
package Alerting.controllers

import javax.inject.Inject

import Alerting.dao.itf.CityAlertDao
import Alerting.dao.rpc.MailDao
import Alerting.domain._
import Alerting.utils.WSUtil
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{MailUtils, SmsUtils}
import org.joda.time.DateTime
import play.api.libs.json.Json
import play.api.libs.ws.WSClient
import util.Aqua6boUtil

import scala.io.Source

/**
 * Holds no mutable fields. Each execute call works only on its locals and the injected
 * collaborators, so per-city event state between runs lives in cityAlertDao.
 */
class AlertClimatic @Inject()(implicit ws: WSClient, aqua6boUtil: Aqua6boUtil, mailDao: MailDao,
                              mailUtils: MailUtils, smsUtils: SmsUtils, sieauParametersDao: SieauParametersDao,
                              cityAlertDao: CityAlertDao, sandreCodeDao: SandreCodeDao, cityDao: CityDao, logUtil : LogUtil) {

    /**
     * Entry point for one job run. Any exception thrown below, including from threatmentAlert and
     * the methods it calls, is caught here and written to the job log and the logger. It is not
     * rethrown, so the rest of the run is skipped but the caller sees a normal return.
     */
    def execute(jobInput: JobInput) : Unit = {

      val jobExecutionId = jobInput.jobExecutionId

      try {

        // Without parameters the run does nothing and logs nothing.
        if (jobInput.parameters.isDefined) {
          // Accumulators filled inside the fold below. A parameter carrying both apic and
          // vigiecrue lands in both lists and is processed once per type.
          var listCityToAlertApic: Seq[AlertClimaticParameter] = Seq()
          var listCityToAlertvigieCrue: Seq[AlertClimaticParameter] = Seq()

          // Each parameter is a separate JSON string decoded to one AlertClimaticParameter. A bad
          // one is logged and skipped while the others are still used, and the result of map is
          // discarded because only the list updates matter.
          jobInput.parameters.get.map(param => {
            Json.parse(param).validate[AlertClimaticParameter].fold(

              error => {
                // Validation errors go to both the job log and the application logger; the None
                // returned here is thrown away.
                JobLogUtil.log(jobExecutionId, JobLogUtil.ERROR,
                  "Can't read parameter: " + error, "")
                logUtil.error("Can't read parameter: " + error);
                None
              },

              validate => {
                // Appending an Option to a Seq adds its value when it is Some, so this adds
                // validate exactly once.
                if (validate.apic.isDefined) listCityToAlertApic ++= Some(validate)

                if (validate.vigiecrue.isDefined) listCityToAlertvigieCrue ++= Some(validate)

              }
            )
          })

          // apic is processed before vigicrueflash. The type string passed here picks the URL path
          // segment and the threshold field used downstream, so it must match the cases in
          // threatmentAlert, createAlert and endAlert.
          if (listCityToAlertApic.length > 0) threatmentAlert("apic", listCityToAlertApic, jobExecutionId)

          if (listCityToAlertvigieCrue.length > 0) threatmentAlert("vigicrueflash", listCityToAlertvigieCrue, jobExecutionId)

        }

      } catch {
        // The job log gets the message with the "Job Failed" label, while the application logger
        // also gets the full stack trace, one frame per line.
        case e: Exception => {
          JobLogUtil.log(jobExecutionId, JobLogUtil.ERROR, e.getMessage, "Job Failed")
          logUtil.error("threw an exception :\n" + e.getMessage + " \n " + e.getStackTrace.map(e => e.toString).mkString("\n"))
        }
      }
    }
    /**
     * For one alert type, fetches the current levels of all listed cities in a single request and
     * then decides, city by city, whether to open or close its event. Insee codes are joined with
     * commas, e.g. cities 75056 and 13055 give the value "75056,13055".
     */
    def threatmentAlert(typeAlert: String, listCityToAlert: Seq[AlertClimaticParameter], jobExecutionId: Long) = {
      val listCity = listCityToAlert.map(c => c.insee).mkString(",")
      val AQUA6BO_URL = System.getenv("AQUA6BO_URL")
      // The type string becomes the last path segment, e.g. /data/climatic/alert/apic, with
      // aqua6boUtil.getParams appending the insee map after it.
      val url = AQUA6BO_URL + "/data/climatic/alert/" + typeAlert + aqua6boUtil.getParams(Map("insee" -> listCity))
      // The result is an Option; both None and an empty list are handled below as "no city on
      // alert". classID is passed through as given.
      val listAlertAqua6Bo = WSUtil.getWithAuth[Seq[AlertOutput]](url , classID = 4)

      if (listAlertAqua6Bo.isDefined && listAlertAqua6Bo.get.length > 0) {

        listCityToAlert.map(cityToAlert => {
          // Matches response rows to the city by insee code, ignoring case. If several rows match,
          // only the first is used below.
          val myCityAlertFilterAqua6Bo = listAlertAqua6Bo.get.filter(a => {
            a.insee.equalsIgnoreCase(cityToAlert.insee)
          })

          // A city absent from the response is treated as no longer on alert.
          if (myCityAlertFilterAqua6Bo.isEmpty) {
            endAlert(cityToAlert, jobExecutionId, typeAlert)
          } else {
            // if the city have alert in AQUA6BO and if threshold has exceeded the threshold taken in paramater job
            // or equal the city threshold taken in paramater job, create a new alert

            val alertOuPas = {
              // The level etat arrives as text and is parsed with toInt; a non-numeric value
              // throws and ends the run through execute's catch. A positive threshold fires on any
              // level at or above it, e.g. threshold 2 with etat "3" opens an event. A threshold
              // of 0 or less fires only on an exact match, e.g. threshold 0 with etat "1" closes
              // instead.
              typeAlert match {
                case "vigicrueflash" => {
                  if (cityToAlert.vigiecrue.get > 0) myCityAlertFilterAqua6Bo.head.etat.toInt >= cityToAlert.vigiecrue.get
                  else cityToAlert.vigiecrue.get == myCityAlertFilterAqua6Bo.head.etat.toInt
                }
                case "apic" => {
                  if (cityToAlert.apic.get > 0) myCityAlertFilterAqua6Bo.head.etat.toInt >= cityToAlert.apic.get
                  else cityToAlert.apic.get == myCityAlertFilterAqua6Bo.head.etat.toInt
                }
                // An unknown type never alerts, and createAlert and endAlert also do nothing for
                // it.
                case _ => false
              }
            }
            // createAlert acts only when getEvent finds nothing, and endAlert only when it finds
            // something. So as long as getEvent sees what createEvent stored and stops seeing it
            // after closeEvent, rerunning with unchanged levels sends no new notices.
            if (alertOuPas) {
              createAlert(cityToAlert, jobExecutionId, typeAlert)
            } else {
              endAlert(cityToAlert, jobExecutionId, typeAlert)
            }
          }
        })
      } else {
        // With no data at all, every listed city is handled as below threshold: any event found
        // for it is closed and its end notice sent.
        listCityToAlert.map(cityToAlert => endAlert(cityToAlert, jobExecutionId, typeAlert))
        // This entry uses JobState.END_DATA as its level, unlike the INFO and ERROR entries
        // elsewhere.
        JobLogUtil.log(jobExecutionId, JobState.END_DATA, " No alert", "")
      }
    }

    /**
      * Creates the event if it's not already created, or does nothing
      */
    def createAlert(cityToAlert: AlertClimaticParameter, jobExecutionId: Long, typeAlert: String) = {

      // Threshold comes from the parameter field for this type. The .get holds because
      // threatmentAlert only receives cities whose field for that type is defined.
      val threshold = typeAlert match {
        case "vigicrueflash" => Some(cityToAlert.vigiecrue.get)
        case "apic" =>Some(cityToAlert.apic.get)
        case _ => None
      }

      if(threshold.isDefined) {
        // Threshold label from the sandre code list for this type, used here only in the job log.
        // The .get throws when the code is not in that list.
        val nameSeuil = typeAlert match {
          case "vigicrueflash" => sandreCodeDao.findByCode("CLIMATIC.VIGIECRUE", cityToAlert.vigiecrue.get).get.name
          case "apic" => sandreCodeDao.findByCode("CLIMATIC.APIC", cityToAlert.apic.get).get.name
          case _ => ""
        }
        // Events are looked up by numeric insee code, type and threshold, so the same city with a
        // different threshold value counts as a separate event. toInt throws on codes that are not
        // plain digits.
        val evtCity = cityAlertDao.getEvent(cityToAlert.insee.toInt, typeAlert, threshold.get)
        if (!evtCity.isDefined) {
          // The event is stored before notices go out, so a failure while sending still leaves it
          // recorded, and the next run will not send the start notice again.
          cityAlertDao.createEvent(cityToAlert.insee, threshold.get, jobExecutionId, typeAlert)
          sendStartAlert(cityToAlert, jobExecutionId, typeAlert)
          JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, nameSeuil + ": start of event", cityToAlert.insee)
        }
      }
    }

    /**
      * Closes the event if it's already created, or does nothing
      */
    def endAlert(cityToAlert: AlertClimaticParameter, jobExecutionId: Long, typeAlert: String) = {

      // Same threshold derivation as createAlert; an unknown type leaves everything untouched.
      val threshold = typeAlert match {
        case "vigicrueflash" => Some(cityToAlert.vigiecrue.get)
        case "apic" =>Some(cityToAlert.apic.get)
        case _ => None
      }

      if(threshold.isDefined) {
        val nameSeuil = typeAlert match {
          case "vigicrueflash" => sandreCodeDao.findByCode("CLIMATIC.VIGIECRUE", cityToAlert.vigiecrue.get).get.name
          case "apic" => sandreCodeDao.findByCode("CLIMATIC.APIC", cityToAlert.apic.get).get.name
          case _ => ""
        }
        val evtCity = cityAlertDao.getEvent(cityToAlert.insee.toInt, typeAlert, threshold.get)
        // Only an existing event is closed and announced, so a city that was never on alert gets
        // no end notice.
        if (evtCity.isDefined) {
          // Closed before sending, so a failed send does not make the end notice repeat on later
          // runs.
          cityAlertDao.closeEvent(evtCity.get.id)
          sendEndAlert(cityToAlert, jobExecutionId, typeAlert)
          JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, nameSeuil + ": end of event", cityToAlert.insee)
        }
      }
    }

    /**
     * Sends the end notice to each contact of the city. Mail and SMS each depend on the
     * parameter's email and sms flags, and both default to off when absent.
     */
    private def sendEndAlert(cityToAlert: AlertClimaticParameter, jobExecutionId: Long, typeAlert: String): Unit = {

      // The city must exist in cityDao or .get throws; a city with no name yields an empty name in
      // the text.
      val nameCity = cityDao.get(cityToAlert.insee).get.name.getOrElse("")
      val nameSeuil = typeAlert match {
        case "vigicrueflash" => sandreCodeDao.findByCode("CLIMATIC.VIGIECRUE", cityToAlert.vigiecrue.get).get.name
        case "apic" => sandreCodeDao.findByCode("CLIMATIC.APIC", cityToAlert.apic.get).get.name
        case _ => ""
      }

      // One pass per contact. Addresses and numbers are resolved per contact, so each contact is
      // mailed separately from the others.
      cityToAlert.contacts.map(contact => {
        if (cityToAlert.email.getOrElse(false)) {
          val emails = cityAlertDao.getEmail(contact)
          val templateMail: String = {
            try {
              // Reads the template resource on every send. Any failure to read it, such as a
              // missing resource, falls back to the built-in copy from getEndTemplate. Lines are
              // joined with no separator.
              val source = Source.fromFile(this.getClass.getResource("/endAlertMailClimatic.HTML").toURI)
              try source.getLines().mkString("") finally source.close()
            } catch {
              case e: Throwable => getEndTemplate
            }
          }

          // String.replace swaps every occurrence, so both {applicationUrl} spots are filled, and
          // placeholders with no match in the template stay as they are. The date is the current
          // server time in a 24-hour pattern, and APPLICATION_URL defaults to empty.
          val message = templateMail.replace("{city}", cityToAlert.insee)
            .replace("{cityName}", nameCity)
            .replace("{typeClimatic}", typeAlert)
            .replace("{thresholdTitle}", nameSeuil)
            .replace("{dateClimatic}", DateTime.now.toString("yyyy/MM/dd HH:mm:ss"))
            .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))

          val subject = "[" + cityToAlert.insee + "] " + typeAlert + " Fin d'événement climatique"
          // A mail failure is logged for this contact and does not stop the SMS or the next
          // contacts. SMS errors are not caught here and propagate up to execute.
          try {
            sendMailAlert(emails, message, subject)
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, typeAlert + ", Email \"Fin d'événement climatique\" sent to : " + emails, cityToAlert.insee)
          } catch {
            case e: Throwable =>
              JobLogUtil.log(jobExecutionId, JobLogUtil.ERROR, "Error to Send mail:  " + e.getMessage, cityToAlert.insee)
          }
        }
        if (cityToAlert.sms.getOrElse(false)) {
          val numeros = cityAlertDao.getTel(contact)
          // The end SMS names the city only by its insee code.
          val smsMessage  = "acycliQ by Rivelio : [" + cityToAlert.insee + "] " + typeAlert + " - Fin d'événement climatique "
          smsUtils.sendSms(smsMessage, numeros, Some(jobExecutionId), Some(cityToAlert.insee))
          JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "SMS  \"Fin d'événement climatique\" sent", cityToAlert.insee)

        }
      })
    }

    /**
     * Start-of-event counterpart of sendEndAlert. It uses the same per-contact flags but reads
     * alertMailClimatic.HTML, falls back to getStartTemplate and uses the start wording.
     */
    private def sendStartAlert(cityToAlert: AlertClimaticParameter, jobExecutionId: Long, typeAlert: String): Unit = {
      val nameCity = cityDao.get(cityToAlert.insee).get.name.getOrElse("")
      val nameSeuil = typeAlert match {
        case "vigicrueflash" => sandreCodeDao.findByCode("CLIMATIC.VIGIECRUE", cityToAlert.vigiecrue.get).get.name
        case "apic" => sandreCodeDao.findByCode("CLIMATIC.APIC", cityToAlert.apic.get).get.name
        case _ => ""
      }

      cityToAlert.contacts.map(contact => {
        if (cityToAlert.email.getOrElse(false)) {
          val emails = cityAlertDao.getEmail(contact)
          val templateMail: String = {
            try {
              // Any read failure falls back to the built-in start template.
              val source = Source.fromFile(this.getClass.getResource("/alertMailClimatic.HTML").toURI)
              try source.getLines().mkString("") finally source.close()
            } catch {
              case e: Throwable => getStartTemplate
            }
          }

          val message = templateMail.replace("{city}", cityToAlert.insee)
            .replace("{cityName}", nameCity)
            .replace("{typeClimatic}", typeAlert)
            .replace("{thresholdTitle}", nameSeuil)
            .replace("{dateClimatic}", DateTime.now.toString("yyyy/MM/dd HH:mm:ss"))
            .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
          val subject = "[" + cityToAlert.insee + "]  " + typeAlert + " Début d'événement climatique"
          // Mail errors are caught per contact, as in sendEndAlert.
          try {
            sendMailAlert(emails, message, subject)
            JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, typeAlert + ", Email \"Début d'événement climatique\" sent to : " + emails, cityToAlert.insee)
          } catch {
            case e: Throwable =>
              JobLogUtil.log(jobExecutionId, JobLogUtil.ERROR, "Error to Send mail:  " + e.getMessage, cityToAlert.insee)
          }
        }
        if(cityToAlert.sms.getOrElse(false)) {
          val numeros = cityAlertDao.getTel(contact)
          // Unlike the end SMS, the start SMS adds the city name after the insee code.
          val smsMessage = "acycliQ by Rivelio : [" + cityToAlert.insee + " : " + nameCity + "] " + typeAlert + " - Début d'événement climatique "
          smsUtils.sendSms(smsMessage, numeros, Some(jobExecutionId), Some(cityToAlert.insee))
          JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "SMS  \"début d'événement climatique\" sent", cityToAlert.insee)

        }
      })
    }

    /**
     * Picks the mail route from the sendEthicMail parameter. Only an explicit true sends the whole
     * address list in one mailUtils call. False or a missing value sends one mail per address
     * through mailDao, skipping empty addresses.
     */
    def sendMailAlert(emails: Seq[String], message: String, subject: String): Unit = {
      val useSendEthic = sieauParametersDao.getBoolean("sendEthicMail")
      useSendEthic match {
        case Some(true) => mailUtils.sendMailSendEhic(emails, subject, message)
        case _ => emails.foreach(email => if (email.length > 0) mailDao.sendMail(email, subject, message))
      }
    }

    /**
     * Built-in end-of-event HTML, used when endAlertMailClimatic.HTML cannot be read. It carries
     * the {city}, {cityName}, {typeClimatic}, {thresholdTitle}, {dateClimatic} and
     * {applicationUrl} placeholders that sendEndAlert replaces, under a green banner.
     */
    def getEndTemplate() ={
    """<!DOCTYPE html PUBLIC "-//W3C//Dtd XHTML 1.0 transitional//EN"
        "http://www.w3.org/tr/xhtml1/Dtd/xhtml1-transitional.dtd">
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
    <meta http-equiv="content-type" content="text/html; charset=utf-8"/>
    <title>RIVELIO - Alerte</title>
    <meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1">
    <meta name="author" content="RIVELIO">
    <meta name="owner" content="RIVELIO">
    <link href="http://www.company.example/css/images/logo.gif" rel="shortcut icon" type="image/x-icon"/>

</head>
<body style="background:#eeeeee;">
<table align="center"
       style="margin-top:0px; background:#eeeeee;	color: #484848;	font-family: arial,verdana,helvetica,sans-serif;font-size: 12px;line-height: 1.5em;">
    <tr>
        <td>
            <table id="page"
                   style="width: 100%;max-width:1400px;background: #ffffff;margin-top: 5px;box-shadow: 1px 1px 8px #AAAAAA;margin-left:auto;margin-right:auto;">
                <tr>
                    <td>
                        <table id="tableContent" style="width:100%;padding:0px;">
                            <tr>
                                <td style="height: 140px;background: url(https://www.company.example/images/banner.png);background-repeat:no-repeat;background-size: 100%;">
                                    <h1 style="color: #ffffff;padding:10px;font-size: 36px;font-weight: bold;">SIEau</h1>
                                    <h2 style="color: #ffffff;padding:10px;font-size: 24px;font-weight: bold;">
                                        Syt&egrave;me d'information sur l'Eau
                                    </h2>
                                </td>
                            </tr>
                        </table>
                        <table style="width:100%">
                            <tr style="vertical-align:top;">
                                <td style="width:85%">
                                    <table id="tableContent" style="width:100%;padding:10px;">
                                        <tr>
                                            <td style="text-align:left;">
                                                <div style="background-color: green">
                                                    <h2 style="margin:30px; font-size: 12px; font-weight: bold; color:white">
                                                               Fin d'événement climatique  
                                                    </h2>
                                                </div>
                                                <p style="margin:0;">Commune : [{city}] {cityName}</p>
                                                <p style="margin:0;">Source de l'avertissement {typeClimatic} </p>
                                                <p style="margin:0;">Niveau d'alerte: {thresholdTitle}</p>
                                                <p style="margin:0;">Date  : {dateClimatic}</p>
                                            </td>
                                        </tr>
                                        <tr>
                                            <td>
                                                <br/>
                                                <h2 style="color: #484848;font-size: 12px;text-align: left;font-style: italic;font-weight: normal;">
                                                    Cordialement,
                                                </h2>
                                                <h2 style="color: #484848;font-size: 12px;text-align: left;font-style: italic;font-weight: normal;">
                                                    L'&eacute;quipe RIVELIO
                                                </h2>
                                            </td>
                                        </tr>
                                        <tr style="width: 100%; text-align: center">
                                            <td>
                                                <a href="{applicationUrl}"> {applicationUrl}</a>
                                            </td>
                                        </tr>
                                    </table>
                                </td>
                            </tr>
                        </table>
                    </td>
                </tr>
            </table>
        </td>
    </tr>
</table>
<table align="center" id="footer"
       style="color: #484848;font-size: 10px;text-align: center;font-style: italic;font-weight: normal;">
    <tr>
        <td>
            <a href="http://www.company.example" style="color: #484848;text-decoration:none;" target="_new">&copy;
                Rivelio</a>
            Si vous avez besoin d'aide, contactez notre &eacute;quipe: support@company.example<br>
        </td>
    </tr>
</table>
</td>
</tr>
</table>
</body>
</html>"""
  }

    /**
     * Built-in start-of-event HTML, used when alertMailClimatic.HTML cannot be read. It has the
     * same placeholders as getEndTemplate with a red banner and start wording, so its placeholder
     * names must stay in step with sendStartAlert.
     */
    def getStartTemplate() ={

      """<!DOCTYPE html PUBLIC "-//W3C//Dtd XHTML 1.0 transitional//EN"
        "http://www.w3.org/tr/xhtml1/Dtd/xhtml1-transitional.dtd">
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
    <meta http-equiv="content-type" content="text/html; charset=utf-8"/>
    <title>RIVELIO - Alerte</title>
    <meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1">
    <meta name="author" content="RIVELIO">
    <meta name="owner" content="RIVELIO">
    <link href="http://www.company.example/css/images/logo.gif" rel="shortcut icon" type="image/x-icon"/>

</head>
<body style="background:#eeeeee;">
<table align="center"
       style="margin-top:0px; background:#eeeeee;	color: #484848;	font-family: arial,verdana,helvetica,sans-serif;font-size: 12px;line-height: 1.5em;">
    <tr>
        <td>
            <table id="page"
                   style="width: 100%;max-width:1400px;background: #ffffff;margin-top: 5px;box-shadow: 1px 1px 8px #AAAAAA;margin-left:auto;margin-right:auto;">
                <tr>
                    <td>
                        <table id="tableContent" style="width:100%;padding:0px;">
                            <tr>
                                <td style="height: 140px;background: url(https://www.company.example/images/banner.png);background-repeat:no-repeat;background-size: 100%;">
                                    <h1 style="color: #ffffff;padding:10px;font-size: 36px;font-weight: bold;">SIEau</h1>
                                    <h2 style="color: #ffffff;padding:10px;font-size: 24px;font-weight: bold;">
                                        Syt&egrave;me d'information sur l'Eau
                                    </h2>
                                </td>
                            </tr>
                        </table>
                        <table style="width:100%">
                            <tr style="vertical-align:top;">
                                <td style="width:85%">
                                    <table id="tableContent" style="width:100%;padding:10px;">
                                        <tr>
                                            <td style="text-align:left;">
                                                <div style="background-color: red">
                                                    <h2 style="margin:30px; font-size: 12px; font-weight: bold; color:white">
                                                               Début d'événement climatique  
                                                    </h2>
                                                </div>
                                                <p style="margin:0;">Commune : [{city}] {cityName}</p>
                                                <p style="margin:0;">Source de l'avertissement {typeClimatic} </p>
                                                <p style="margin:0;">Niveau d'alerte: {thresholdTitle}</p>
                                                <p style="margin:0;">Date  : {dateClimatic}</p>
                                            </td>
                                        </tr>
                                        <tr>
                                            <td>
                                                <br/>
                                                <h2 style="color: #484848;font-size: 12px;text-align: left;font-style: italic;font-weight: normal;">
                                                    Cordialement,
                                                </h2>
                                                <h2 style="color: #484848;font-size: 12px;text-align: left;font-style: italic;font-weight: normal;">
                                                    L'&eacute;quipe RIVELIO
                                                </h2>
                                            </td>
                                        </tr>
                                        <tr style="width: 100%; text-align: center">
                                            <td>
                                                <a href="{applicationUrl}"> {applicationUrl}</a>
                                            </td>
                                        </tr>
                                    </table>
                                </td>
                            </tr>
                        </table>
                    </td>
                </tr>
            </table>
        </td>
    </tr>
</table>
<table align="center" id="footer"
       style="color: #484848;font-size: 10px;text-align: center;font-style: italic;font-weight: normal;">
    <tr>
        <td>
            <a href="http://www.company.example" style="color: #484848;text-decoration:none;" target="_new">&copy;
                Rivelio</a>
            Si vous avez besoin d'aide, contactez notre &eacute;quipe: support@company.example<br>
        </td>
    </tr>
</table>
</td>
</tr>
</table>
</body>
</html>"""
    }

}
