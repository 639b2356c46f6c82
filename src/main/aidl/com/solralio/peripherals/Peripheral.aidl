package com.solralio.peripherals;

parcelable Peripheral;
