package com.solnonix.filevault;

public final class R {
  private R() {}
}
