/*
 * JSON settings of an ARIMA calculation: six required integers, a learning flag, a measure
 * grouping mode, and three area flags that may be absent.
 */
package Alerting.controllers.calcul.arima

import play.api.libs.json.{Json, Reads}

case class ARIMA_Params(p: Int, d: Int, q: Int, P: Int, D: Int, Q: Int,
                        learningMode: Boolean,
                        measureGroupMode: String,
                        area30: Option[Boolean],
                        area50: Option[Boolean],
                        area90: Option[Boolean])

object ARIMA_Params {
  implicit val reads: Reads[ARIMA_Params] = Json.reads[ARIMA_Params]
}
