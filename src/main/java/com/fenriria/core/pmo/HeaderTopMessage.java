/*
 * Message base that accepts itself when its own message number exactly matches an entry of the
 * inherited acceptableMsg array.
 */
package com.fenriria.core.pmo;

import com.fenriria.decoder.Acceptable;

public abstract class HeaderTopMessage extends TopMessage implements Acceptable
{
   public abstract String getMsgNo();

   public abstract void setMsgNo(String no);

   @Override
   public boolean acceptable()
   {
      // A null number is rejected before equals is called, so a missing number never matches.
      if (getMsgNo() == null)
      {
         return false;
      }

      for (String msg : acceptableMsg)
      {
         if (getMsgNo().equals(msg))
               return true;
      }

      return false;
   }

}
