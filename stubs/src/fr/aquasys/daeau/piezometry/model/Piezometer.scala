// Stand-in for the maker's data library (fr.aquasys.daeau): a piezometer (stubs table stations_piezometrie).
package fr.aquasys.daeau.piezometry.model

case class Piezometer(id: Int, code: String, name: Option[String])
