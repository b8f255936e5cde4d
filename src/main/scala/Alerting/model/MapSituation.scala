package Alerting.model

import org.joda.time.DateTime

/** A situation map: the stations of one type shown with their last measure of one data type. */
case class MapSituation(id: Int, name: String, stationType: String, typeId: Int, stations: Seq[Int])

case class MapSituationResult(mapId: Int, stationId: Int, date: Option[DateTime], value: Option[Double],
                              min: Option[Double], max: Option[Double])
