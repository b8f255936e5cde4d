// Stand-in for the maker's data library (fr.aquasys.daeau): the pluviometers and their measures (table chroniques_pluvio).
package fr.aquasys.daeau.pluviometry.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def get(id: Int): Option[Pluviometer]
}

class AnormPluviometerDao @Inject()(implicit database: Database) extends PluviometerDao {
  override def get(id: Int): Option[Pluviometer] = database.withConnection { implicit c =>
    SQL"select id, code, nom from stations_pluviometrie where id = $id"
      .as((int("id") ~ SqlParser.get[Option[String]]("code") ~ SqlParser.get[Option[String]]("nom")).map { case i ~ code ~ name => Pluviometer(i, code, name) }.singleOpt)
  }
}

@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao {
  def getLastMeasure(id: Int, typeId: Int, until: Option[DateTime]): Option[PluvioChronicMeasure]
}

class AnormPluvioChronicDao @Inject()(implicit database: Database) extends PluvioChronicDao {
  override def getLastMeasure(id: Int, typeId: Int, until: Option[DateTime]): Option[PluvioChronicMeasure] =
    database.withConnection { implicit c =>
      SQL"""select datemesure, valeurmesure from chroniques_pluvio where codepluviometre = $id and typeid = $typeId
            and datemesure <= ${until.getOrElse(DateTime.now.plusYears(1000)).toDate} order by datemesure desc limit 1"""
        .as((SqlParser.get[DateTime]("datemesure") ~ SqlParser.get[Option[Double]]("valeurmesure")).map { case d ~ v => PluvioChronicMeasure(d, v) }.singleOpt)
    }
}
