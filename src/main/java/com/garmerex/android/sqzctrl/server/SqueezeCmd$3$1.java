package com.garmerex.android.sqzctrl.server;

import a.d.a.a.a.d;

class SqueezeCmd$3$1 implements d {
   final SqueezeCmd$3 outer;

   SqueezeCmd$3$1(SqueezeCmd$3 connectTask) {
      this.outer = connectTask;
   }

   /**
    * Supplies the stored username and password under the id "realm" when login is enabled.
    */
   public String getCredentials() {
      return this.outer.owner._password;
   }

   public String getId() {
      return "realm";
   }

   public String getPrincipal() {
      return this.outer.owner._username;
   }
}
