// Stand-in for the maker's data library (fr.aquasys.daeau): the hydrometric measures (table chroniques_hydro).
package fr.aquasys.daeau.hydrometry.chronic

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.MeasureDate
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class HydroChronicMeasure(date: DateTime, value: Option[Double])

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  def getLastMeasure(id: Int, typeId: Int, until: Option[DateTime]): Option[HydroChronicMeasure]
  def getMeasures(id: Int, typeId: Int, until: Option[DateTime]): Seq[MeasureDate]
}

class AnormHydroChronicDao @Inject()(implicit database: Database) extends HydroChronicDao {
  override def getLastMeasure(id: Int, typeId: Int, until: Option[DateTime]): Option[HydroChronicMeasure] =
    database.withConnection { implicit c =>
      SQL"""select datemesure, valeurmesure from chroniques_hydro where codestation = $id and typeid = $typeId
            and datemesure <= ${until.getOrElse(DateTime.now.plusYears(1000)).toDate} order by datemesure desc limit 1"""
        .as((SqlParser.get[DateTime]("datemesure") ~ SqlParser.get[Option[Double]]("valeurmesure")).map { case d ~ v => HydroChronicMeasure(d, v) }.singleOpt)
    }

  override def getMeasures(id: Int, typeId: Int, until: Option[DateTime]): Seq[MeasureDate] =
    database.withConnection { implicit c =>
      SQL"""select datemesure, valeurmesure from chroniques_hydro where codestation = $id and typeid = $typeId
            and valeurmesure is not null and datemesure <= ${until.getOrElse(DateTime.now.plusYears(1000)).toDate} order by datemesure"""
        .as((SqlParser.get[DateTime]("datemesure") ~ double("valeurmesure")).map { case d ~ v => MeasureDate(d, v) }.*)
    }
}
