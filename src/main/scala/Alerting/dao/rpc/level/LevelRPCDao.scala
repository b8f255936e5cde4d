/*
 * Fetches min/max level statistics for a set of stations through a blocking RPC sent by the
 * inherited message producer.
 */
package Alerting.dao.rpc.level

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.StationRouting
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

class LevelRPCDao @Inject()() extends Producer {

  def getLevelMinMax(ids: Seq[Int], stationType: String, typeId: Int): Seq[MinMaxLevelStat] = {
    // Blocks the caller; Await.result throws a TimeoutException if no reply arrives within two
    // minutes.
    Await.result(sendRPC[Seq[MinMaxLevelStat]](StationRouting.STATION_LEVEL_MIN_MAX_STATS, Json.obj(
      "ids" -> ids,
      "stationType" -> stationType,
      "typeId" -> typeId
    ).toString()), 2 minutes)
  }
}
