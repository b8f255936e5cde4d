/*
 * Sends a test alert mail from a JSON request. The message is validated as a TestMailInput, its
 * testType picks the AlertUtils sender to run for the listed emails, and the method returns a
 * small JSON status string.
 */
package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.constants.AlertTypeContants
import Alerting.domain.TestMailInput
import Alerting.utils.AlertUtils
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._

@Singleton
class AlertController @Inject()(implicit logUtil: LogUtil,
                                alertUtils: AlertUtils) {

  def testMail(message: JsValue,
               headers: Map[String, Any],
               module: String,
               user: String): String = {

    // Invalid JSON is logged with its detailed error tree and answered with {"error":500}, so no
    // exception escapes from validation.
    message.validate[TestMailInput].fold(
      error => {
        logUtil.error(s"Error validate Json to test alert mail :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 500).toString()
      },
      testMailInput => {

        // Only the two known test types send mail. Any other testType sends nothing and returns
        // the same error payload as a validation failure.
        testMailInput.testType match {
          case AlertTypeContants.TEST_THRESHOLD_OVERFLOW =>
            alertUtils.testMailThresholdOverflow(testMailInput.emails)
            Json.obj("success" -> 200).toString()
          case AlertTypeContants.TEST_DATA_MISSING =>
            alertUtils.testMailNoMeasure(testMailInput.emails)
            Json.obj("success" -> 200).toString()
          case _ =>
            Json.obj("error" -> 500).toString()

        }
  })
  }
}
