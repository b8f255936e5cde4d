/*
 * Keeps alert events per commune in evenements_city and looks up contact emails and phone numbers,
 * each call borrowing its own connection from the injected Play Database. An event counts as open
 * while its endDate is null: getEvent finds an open one, createEvent opens one and closeEvent
 * stamps its end.
 */
package Alerting.dao

import Alerting.model.EventCity
import javax.inject.Inject

import Alerting.dao.itf.CityAlertDao
import anorm.SqlParser
import org.joda.time.DateTime
import play.api.db.Database
import anorm._

class AnormCityDao @Inject() (implicit database : Database ) extends CityAlertDao {



  override def getEvent( code :  Int , typeEvent : String , seuil : Int ): Option[EventCity] ={
    database.withConnection { implicit  c =>
      // Matches the commune code as text, plus type and level; singleOpt yields None when no open
      // event matches.
      SQL"""select * from evenements_city where insee=${code.toString}   and type=$typeEvent  and niveau=$seuil and endDate is null  limit 1
      """.as(EventCity.parser.singleOpt)
    }
  }

  override def createEvent(  city :  String , niveau: Int,    jobId : Long,  typeEvt : String) : Int={
    database.withConnection { implicit c =>
      val date = DateTime.now().toDate
      // The id is the table's highest id plus one, computed inside the same statement, so an empty
      // table starts at 1; returns the inserted row count.
      SQL"""INSERT INTO evenements_city (
                    id,
                    insee  ,
                    niveau  ,
                    type   ,
                    startDate  ,
                    jobexecutionid  )
                    select coalesce(max(id),0)+1,$city,$niveau,$typeEvt,$date,$jobId from evenements_city
                  """.executeUpdate()

    }
  }

  override def closeEvent( code: Int):Int= {
    database.withConnection { implicit  c =>
      val date = DateTime.now().toDate
    // Matches on the event id, not a commune code; returns 0 when no row has that id.
    SQL"update evenements_city set enddate=$date where id = $code".executeUpdate()
  }
}

  // Codes starting with "i" name a single contact, other codes a contact group
  def getEmail( code : String) : Seq[String] =
  {
    database.withConnection { implicit  c =>
      if(!code.startsWith("i"))
      {
          // Both branches drop the first character, so "g12" reads group 12; an empty or
          // non-numeric remainder throws, and a null email comes back as "".
          SQL"select coalesce( email ,'')   from contacts c where codecontact  in (select codecontact from contacts_groupes_liens cg where codegroupe= ${code.substring(1).toInt} )".as(SqlParser.scalar[String].*)
      }
      else
      {
        SQL"select coalesce( email ,'')  from contacts c where codecontact  = ${code.substring(1).toInt} ".as(SqlParser.scalar[String].*)
      }
    }
  }

 def getTel( code : String) : Seq[String]={
   database.withConnection { implicit c =>
     if(code.startsWith("i")) {
       // Takes the mobile number, else the office number, else the main phone, else "".
       SQL"select coalesce(coalesce( telportable,coalesce(telbureau,telephone)),'') as numero from contacts c where codecontact  = ${code.substring(1).toInt}   ".as(SqlParser.scalar[String].*)
     }
     else
     {
       SQL"select coalesce(coalesce( telportable,coalesce(telbureau,telephone)),'') as numero from contacts c where codecontact  in (select codecontact from contacts_groupes_liens cg where codegroupe= ${code.substring(1).toInt}   )".as(SqlParser.scalar[String].*)

     }
  }
 }
}
