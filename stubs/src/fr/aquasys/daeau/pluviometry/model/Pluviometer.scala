// Stand-in for the maker's data library (fr.aquasys.daeau): a pluviometer (stubs table stations_pluviometrie).
package fr.aquasys.daeau.pluviometry.model

case class Pluviometer(id: Int, code: Option[String], name: Option[String])
