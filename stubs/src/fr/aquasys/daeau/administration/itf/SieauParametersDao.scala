// Stand-in for the maker's data library (fr.aquasys.daeau): the application settings (stubs table parametres_sieau).
package fr.aquasys.daeau.administration.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getString(name: String): Option[String]
  def getBoolean(name: String): Option[Boolean] = getString(name).map(_.trim.toBoolean)
}

class AnormSieauParametersDao @Inject()(implicit database: Database) extends SieauParametersDao {
  override def getString(name: String): Option[String] = database.withConnection { implicit c =>
    SQL"select valeur from parametres_sieau where parametre = $name".as(SqlParser.scalar[String].singleOpt)
  }
}
