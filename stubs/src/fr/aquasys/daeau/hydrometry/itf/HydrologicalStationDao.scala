// Stand-in for the maker's data library (fr.aquasys.daeau): the hydrometric stations.
package fr.aquasys.daeau.hydrometry.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.hydrometry.model.HydroStation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  def get(id: Int): Option[HydroStation]
}

class AnormHydrologicalStationDao @Inject()(implicit database: Database) extends HydrologicalStationDao {
  override def get(id: Int): Option[HydroStation] = database.withConnection { implicit c =>
    SQL"select id, code, nom from stations_hydrometrie where id = $id"
      .as((double("id") ~ SqlParser.get[Option[String]]("code") ~ SqlParser.get[Option[String]]("nom")).map {
        case i ~ code ~ name => HydroStation(i, code, name)
      }.singleOpt)
  }
}
