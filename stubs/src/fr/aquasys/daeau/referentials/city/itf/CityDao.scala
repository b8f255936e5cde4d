// Stand-in for the maker's data library (fr.aquasys.daeau): the cities (table communes).
package fr.aquasys.daeau.referentials.city.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class City(code: String, name: Option[String])

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  def get(insee: String): Option[City]
}

class AnormCityDao @Inject()(implicit database: Database) extends CityDao {
  override def get(insee: String): Option[City] = database.withConnection { implicit c =>
    SQL"select codecommune, nom from communes where codecommune = $insee"
      .as((SqlParser.str("codecommune") ~ SqlParser.get[Option[String]]("nom")).map { case code ~ name => City(code, name) }.singleOpt)
  }
}
