package Alerting.utils

import play.api.libs.json.Reads
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

object WSUtil {
  /**
   * GETs url and reads its JSON as T. A failed request, a status other than 2xx or an unreadable
   * reply gives None. classID names the outside service the call is made for.
   */
  def getWithAuth[T](url: String, classID: Int)(implicit ws: WSClient, reads: Reads[T]): Option[T] =
    Try(Await.result(ws.url(url).withRequestTimeout(1.minute).get(), 1.minute)).toOption
      .filter(response => response.status / 100 == 2)
      .flatMap(response => Try(response.json.asOpt[T]).toOption.flatten)
}
