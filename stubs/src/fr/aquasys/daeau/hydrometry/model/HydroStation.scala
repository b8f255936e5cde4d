// Stand-in for the maker's data library (fr.aquasys.daeau): a hydrometric station (stubs table stations_hydrometrie).
package fr.aquasys.daeau.hydrometry.model

case class HydroStation(id: Double, code: Option[String], name: Option[String])
