// Stand-in for the maker's data library (fr.aquasys.daeau): a pluviometric measure.
package fr.aquasys.daeau.pluviometry.model.chronic

import org.joda.time.DateTime

case class PluvioChronicMeasure(date: DateTime, value: Option[Double])
