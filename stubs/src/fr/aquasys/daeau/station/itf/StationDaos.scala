// Stand-in for the maker's data library (fr.aquasys.daeau): data types (stubs table types_donnees)
// and station thresholds (stubs table seuils).
package fr.aquasys.daeau.station.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold
import javax.inject.Inject
import play.api.db.Database

case class DataType(id: Int, name: Option[String], numberDecimal: Option[Int])

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  def getDataTypesByProjectAndId(project: String, id: Int): Option[DataType]
}

class AnormDataTypeDao @Inject()(implicit database: Database) extends DataTypeDao {
  override def getDataTypesByProjectAndId(project: String, id: Int): Option[DataType] = database.withConnection { implicit c =>
    SQL"select id, nom, nbdecimales from types_donnees where projet = $project and id = $id"
      .as((int("id") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[Int]]("nbdecimales")).map {
        case i ~ name ~ decimals => DataType(i, name, decimals)
      }.singleOpt)
  }
}

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def get(station: String, stationType: String): Seq[StationThreshold]
}

class AnormStationThresholdDao @Inject()(implicit database: Database) extends StationThresholdDao {
  override def get(station: String, stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"select id, nom, valeur, typeid from seuils where codestation = $station and typestation = $stationType"
      .as((SqlParser.get[Option[Long]]("id") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[Double]]("valeur") ~ SqlParser.get[Option[String]]("typeid")).map {
        case id ~ name ~ value ~ dataType => StationThreshold(id, name, value, dataType)
      }.*)
  }
}
