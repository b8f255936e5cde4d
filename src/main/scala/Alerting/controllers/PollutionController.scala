/*
 * Answers pollution lookups sent as JSON messages. Each handler validates the message with a
 * Reads, queries PollutionDao with the decoded value and serialises the result with Json.toJson.
 * On a validation failure, ErrorUtil.getJsonError receives the logger, a message carrying the
 * error and status 400, and its result is returned instead.
 */
package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.dao.itf.PollutionDao
import Alerting.domain.PollutionSourceActivityParams
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsPath, JsValue, Json, Reads}
import util.{CommonReadUtil, ErrorUtil}

@Singleton
class PollutionController @Inject()(implicit pollutionDao: PollutionDao,
                                     logUtil: LogUtil) {
  /**
   * Reads the "parameters" field as a list of codes. For example, {"parameters":["a","b"]} decodes
   * to Seq("a","b"). A missing field or a non-string element fails validation.
   */
  val codesReads: Reads[Seq[String]] = (JsPath \ "parameters").read[Seq[String]]

  def getPollutionActivitiesFromParameter(message: JsValue,
                                          headers: Map[String, Any],
                                          module: String,
                                          user: String): String = {
    // Parameter codes go in, and the pollution activities linked to them come out.
    message.validate[Seq[String]](codesReads)
      .fold(error => ErrorUtil.getJsonError(logUtil,s"Error validating parameter input : $error", 400), codes =>
        Json.toJson(pollutionDao.getPollutionFromParameter(codes)).toString)
  }

  def getPollutionParametersFromActivity(message: JsValue,
                                         headers: Map[String, Any],
                                         module: String,
                                         user: String): String = {
    // Reads a single activity code with the shared CommonReadUtil.codeReads and passes it to
    // getPollutionFromActivity.
    message.validate[String](CommonReadUtil.codeReads)
      .fold(error => ErrorUtil.getJsonError(logUtil,s"Error validating activity input : $error", 400), code =>
        Json.toJson(pollutionDao.getPollutionFromActivity(code)).toString)
  }

  def getPollutionFromParams(message: JsValue,
                             headers: Map[String, Any],
                             module: String,
                             user: String): String = {
    // Uses the implicit Reads of PollutionSourceActivityParams. The decoded params value, named
    // code here, goes whole to the DAO.
    message
      .validate[PollutionSourceActivityParams]
      .fold(error => ErrorUtil.getJsonError(logUtil,s"Error validating pollution source activity params from input : $error", 400), code =>
        Json.toJson(pollutionDao.getPollutionFromParams(code)).toString)
  }
}
