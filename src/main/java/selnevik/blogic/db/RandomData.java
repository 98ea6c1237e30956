/*
 * Static helpers that produce random test values: lowercase strings of a chosen length, and dates
 * between the start of 1960 and the end of 2000. Every method draws from the Random passed in by
 * the caller, so the same seeded Random gives the same sequence of values.
 */
package selnevik.blogic.db;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class RandomData {
  static String[] citta = {"Citta01", "Citta02", "Citta03", "Citta04", "Citta05", "Citta06", "Citta07",
    "Citta08", "Citta00", "Citta10", "Citta11", "Citta12", "Citta13", "Citta14", "Citta15", "Citta16"};
  static String[] cognomi = {"Rossi", "Russo", "Bianchi", "Verdi", "Neri", "Esposito", "Totti",
    "Del Vecchio", "Montella", "Falcao", "Paolino", "Cantelmo", "Barrasso", "Canonico", "Cipriano", "Galdi", "Guccini", "Paoli", "De Gregori", "Ruggeri"};
  static String[] nomi = {"Antonio", "Giuseppe", "Pasquale", "Ciro", "Giuseppe Maria", "Gennaro", "Arturo", "Paolo", "Francesco", "Vincenzo", "Vittorio", "Tommaso", "Bruno", "Paolo", "Alessandro", "Michele"};
  static String lowerLetters = "abcdefghilmnopqrstuvz";

  public static String randomString(int lenMin, int lenMax, Random R) {
    // The length falls in lenMin to lenMax minus one; for example, (3, 8) gives 3 to 7. lenMax
    // must be greater than lenMin, or nextInt throws.
    int len = lenMin + R.nextInt(lenMax - lenMin);
    return randomString(len, R);
  }

  public static String randomString(int len, Random R) {
    StringBuilder temp = new StringBuilder();
    // Each character is picked uniformly from lowerLetters, and the loop stops once len characters
    // have been added.
    while (temp.length() < len) {
      temp.append(lowerLetters.charAt(R.nextInt(lowerLetters.length())));
    }

    return temp.toString();
  }

  public static Date randomDate(Random R) throws ParseException {

    // The Italian short format reads day/month/year, so "31/12/2000" parses as 31 December rather
    // than failing on month 31.
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.ITALY);
    long startMillis = dateFormat.parse("1/1/1960").getTime();
    long endMillis = dateFormat.parse("31/12/2000").getTime();

    // nextFloat is in [0, 1), so the result can equal the start but always falls before the end
    // bound; float precision makes the offsets coarse over a 41-year span.
    long randomMillisSinceEpoch = (long) (R.nextFloat() * (endMillis - startMillis));
    return new Date(startMillis + randomMillisSinceEpoch);
  }
}
