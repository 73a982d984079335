package hds.hitrack.dfmon;

/** Class for returning the result of comparing some data with expected values. */

final class CompareReturn
{
   private static final int LOG_BASE = 90000;  // base of the log ids used here

   boolean report = false; // normally, no reporting needed
   int errorCount = 0;
   int warnCount = 0;
   StringBuffer buf = new StringBuffer();

   void bumpWarn(String msg)
   {
      if (errorCount < 1) // if any errors, don't report warns!
      {
         if (warnCount < 1)
         {
            buf.append("Warning: ");
         }
         else buf.append(", ");
         buf.append(msg);
      }
      ++warnCount;
   }

   void bumpError(String msg)
   {
      if (!(warnCount < 1) && errorCount < 1) // if only warns up to now...
      {
         buf.setLength(0); //..omit warning messages
      }
      if (buf.length() > 0) buf.append(", ");
      buf.append(msg);
      ++errorCount;
   }

   void setTextLimit(int limit)
   {
      if (buf.length() > limit)
      {
         String save = buf.toString();
         int cut = save.indexOf(',', limit-10);
         if (cut >= 0)
         {
            buf.setLength(cut);
            buf.append(" (more...)");
            LogEntry.add(90101,
                         "(CompareReturn)Reduce report trigger from "+ save+ " to "+ buf.toString());
         }
      }
   }
}
