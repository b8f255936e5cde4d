// Stand-in for the maker's data library (fr.aquasys.daeau): a station's threshold (stubs table seuils).
package fr.aquasys.daeau.station.threshold

case class StationThreshold(id: Option[Long], name: Option[String], value: Option[Double], dataType: Option[String])
