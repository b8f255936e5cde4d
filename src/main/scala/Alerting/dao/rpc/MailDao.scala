package Alerting.dao.rpc

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.MailRouting
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

class MailDao @Inject()() extends Producer {

  /** Asks the mail service to send one mail, and waits for its answer. */
  def sendMail(email: String, subject: String, message: String): JsValue =
    Await.result(sendRPC[JsValue](MailRouting.MAIL_SEND, Json.obj(
      "to" -> email,
      "subject" -> subject,
      "message" -> message
    ).toString()), 1.minute)
}
