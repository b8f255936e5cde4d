/*
 * Min and max level of one station read from JSON; either may be absent.
 */
package Alerting.dao.rpc.level

import play.api.libs.json.{Json, Reads}

case class MinMaxLevelStat(id: Int, min: Option[Double], max: Option[Double])

object MinMaxLevelStat {
  implicit val reads: Reads[MinMaxLevelStat] = Json.reads[MinMaxLevelStat]
}
