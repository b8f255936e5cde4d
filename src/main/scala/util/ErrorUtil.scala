package util

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

object ErrorUtil {
  /** Logs the message and answers a JSON error carrying the status. */
  def getJsonError(logUtil: LogUtil, message: String, status: Int): String = {
    logUtil.error(message)
    Json.obj("error" -> status, "message" -> message).toString()
  }
}
