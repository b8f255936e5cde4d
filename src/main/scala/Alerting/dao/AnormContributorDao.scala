/*
 * Returns the internal references that link a rain gauge, piezometer or hydro station to the
 * contributor named facebook, in any letter case. Each call opens its own connection and returns
 * every matching reference, or an empty Seq when there is none.
 */
package Alerting.dao

import javax.inject.Inject

import Alerting.dao.itf.ContributorDao
import anorm.SqlParser
import play.api.db.Database
import anorm._

class AnormContributorDao @Inject() (implicit database : Database ) extends ContributorDao {

  override def getRefFacebookPluvio(  pluvioId : Int ) : Seq[String]={
    database.withConnection { implicit c =>
      // The name is lowered before comparing, so "Facebook" and "FACEBOOK" both match.
      SQL"select referenceinterne from lien_pluvio_intervenants where codepluviometre=$pluvioId and codeintervenant in (select codeintervenant from intervenants where lower(nom)='facebook')".as(SqlParser.scalar[String].*)
    }
  }
  override def getRefFacebookPiezo(  piezoId : Int ) : Seq[String]={
    database.withConnection { implicit c =>
      SQL"select referenceinterne from lien_piezo_intervenants where codepiezometre=$piezoId and codeintervenant in (select codeintervenant from intervenants where lower(nom)='facebook')".as(SqlParser.scalar[String].*)
    }
  }
  override def getRefFacebookHydro(  hydroId : Double ) : Seq[String]={
    database.withConnection { implicit c =>
      // The station id is a Double here, unlike the Int ids of the other two lookups.
      SQL"select referenceinterne from lien_hydro_intervenants where codestation=$hydroId and codeintervenant in (select codeintervenant from intervenants where lower(nom)='facebook')".as(SqlParser.scalar[String].*)
    }
  }

}
