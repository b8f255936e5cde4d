// Stand-in for the maker's data library (fr.aquasys.daeau): the piezometers and their measures
// (table chroniques_brutes: valeurmesure, and valeurngf for the NGF level of data type -1).
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.station.model.MeasureDate
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def find(id: Int): Option[Piezometer]
}

class AnormPiezometerDaeau @Inject()(implicit database: Database) extends PiezometerDaeau {
  override def find(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"select id, code, nom from stations_piezometrie where id = $id"
      .as((int("id") ~ str("code") ~ SqlParser.get[Option[String]]("nom")).map { case i ~ code ~ name => Piezometer(i, code, name) }.singleOpt)
  }
}

case class PiezoMeasure(date: DateTime, value: Option[Double], NGF: Option[Double])

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  def getLastMeasure(id: Int, typeId: Int, until: Option[DateTime]): Option[PiezoMeasure]
  /** hydrogeo = Some(1) reads the NGF level instead of the measured value. */
  def getMeasures(id: Int, typeId: Int, until: Option[DateTime], hydrogeo: Option[Int]): Seq[MeasureDate]
}

class AnormPiezometerMeasureDao @Inject()(implicit database: Database) extends PiezometerMeasureDao {
  override def getLastMeasure(id: Int, typeId: Int, until: Option[DateTime]): Option[PiezoMeasure] =
    database.withConnection { implicit c =>
      SQL"""select datemesure, valeurmesure, valeurngf from chroniques_brutes where codepiezometre = $id and typeid = $typeId
            and datemesure <= ${until.getOrElse(DateTime.now.plusYears(1000)).toDate} order by datemesure desc limit 1"""
        .as((SqlParser.get[DateTime]("datemesure") ~ SqlParser.get[Option[Double]]("valeurmesure") ~ SqlParser.get[Option[Double]]("valeurngf")).map {
          case d ~ v ~ ngf => PiezoMeasure(d, v, ngf)
        }.singleOpt)
    }

  override def getMeasures(id: Int, typeId: Int, until: Option[DateTime], hydrogeo: Option[Int]): Seq[MeasureDate] =
    database.withConnection { implicit c =>
      val column = if (hydrogeo.contains(1)) "valeurngf" else "valeurmesure"
      SQL"""select datemesure, #$column from chroniques_brutes where codepiezometre = $id and typeid = $typeId
            and #$column is not null and datemesure <= ${until.getOrElse(DateTime.now.plusYears(1000)).toDate} order by datemesure"""
        .as((SqlParser.get[DateTime](1) ~ SqlParser.get[Double](2)).map { case d ~ v => MeasureDate(d, v) }.*)
    }
}
