// Stand-in for the maker's data library (fr.aquasys.daeau): a dated value.
package fr.aquasys.daeau.station.model

import org.joda.time.DateTime

case class MeasureDate(date: DateTime, value: Double)
