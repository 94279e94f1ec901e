/*
 * Sets per-app routing for the VPN from a stored choice, and renders app icons to PNG bytes.
 * setSplitMode writes a mode of "all", "bypass" or "only" and a package set to the fenmenex_split
 * preferences. applyPackageFilter reads them back while a VpnService.Builder is set up and turns
 * them into allowed or disallowed applications. The app's own package is added to the set on both
 * write and read.
 */
package app.connection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.VpnService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import ru.fenmenex.vpn.vpn.FenmenexVpnService;
import support.IoUtils;

public abstract class SplitTunnelHelper {

  /**
   * Immutable Kotlin set of fixed package names, built once when the class loads.
   */
  public static final Set bypassPackages =
      SetsKt.setOf(
          new String[]{
              "ru.sberbankmobile",
              "com.idamob.tinkoff.android",
              "ru.tinkoff.investing",
              "ru.vtb24.mobilebanking.android",
              "ru.alfabank.mobile.android",
              "ru.raiffeisennews",
              "ru.gazprombank.android.mobilebank.app",
              "ru.psbank.online",
              "ru.mkb.mobile",
              "ru.sovcombank.halvacard",
              "ru.otkritie.mobile",
              "ru.rosbank.android",
              "ru.pochta.bank",
              "ru.nspk.mirpay",
              "ru.ftc.faktura.multibank",
              "com.yandex.bank",
              "ru.rostel",
              "ru.gosuslugi.pos",
              "ru.fns.lkfl",
              "ru.mos.app",
              "ru.mos.polls",
              "ru.nalog.www",
              "ru.ozon.app.android",
              "com.wildberries.ru",
              "ru.beru.android",
              "ru.yandex.market",
              "com.avito.android",
              "ru.lamoda",
              "ru.megamarket.marketplace",
              "ru.vk.store",
              "ru.mts.mymts",
              "ru.megafon.mlk",
              "ru.beeline.services",
              "ru.tele2.mytele2",
              "ru.rt.smarthome",
              "ru.yandex.taxi",
              "ru.yandex.yandexmaps",
              "ru.yandex.yandexnavi",
              "ru.yandex.searchplugin",
              "com.yandex.browser",
              "ru.yandex.music",
              "ru.kinopoisk",
              "ru.yandex.mail",
              "ru.yandex.disk",
              "com.yandex.lavka",
              "com.vkontakte.android",
              "ru.mail.mailapp",
              "ru.ok.android",
              "ru.rutube.app",
              "ru.vk.video",
              "ru.dublgis.dgismobile",
              "ru.sbermarket.android",
              "ru.samokat.app",
              "ru.delivery.club",
              "ru.foodfox.client",
              "ru.hh.android",
              "ru.cian.main",
              "ru.rzd.pass",
              "ru.aeroflot",
              "ru.kupibilet"
          });

  /**
   * Each branch calls only addAllowedApplication or only addDisallowedApplication, because a
   * VpnService.Builder throws when the two are mixed.
   */
  public static void applyPackageFilter(FenmenexVpnService service, VpnService.Builder builder)
      throws PackageManager.NameNotFoundException {
    String selfPackage = service.getPackageName();
    Set emptySet = SetsKt.emptySet();
    Set<String> storedPackages =
        service
            .getSharedPreferences("fenmenex_split", Context.MODE_PRIVATE)
            .getStringSet("packages", emptySet);
    // A missing or null stored set counts as empty. The own package is then added, so packages is
    // never empty.
    Set packages =
        SetsKt.plus(
            storedPackages != null ? CollectionsKt.toSet(storedPackages) : emptySet, selfPackage);
    // The default mode is "all". A null or unknown mode falls through to the same branch as "all".
    String mode = service.getSharedPreferences("fenmenex_split", Context.MODE_PRIVATE).getString("mode", "all");

    if (mode != null && !mode.equals("all")) {
      if (mode.equals("only")) {
        // Installed packages are gathered before any allow call. In this mode the own package is
        // among them, so the app itself is routed through the tunnel.
        ArrayList list = new ArrayList();
        for (Object element : (Iterable) packages) {
          String pkg = (String) element;
          Intrinsics.checkNotNull(pkg);
          // Skip packages that are not installed
          try {
            service.getPackageManager().getApplicationInfo(pkg, 0);
          } catch (PackageManager.NameNotFoundException e) {
            continue;
          }
          list.add(element);
        }
        // With nothing installed to allow, this falls back to disallowing only the own package,
        // the same as "all".
        if (list.isEmpty()) {
          Intrinsics.checkNotNull(builder.addDisallowedApplication(selfPackage));
        } else {
          for (Object element : (Iterable) list) {
            String pkg = (String) element;
            try {
              // Errors are ignored so that a package removed after the check does not stop the
              // rest.
              builder.addAllowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException e) {
            }
          }
        }
      } else if (mode.equals("bypass")) {
        // The stored packages are kept out of the tunnel. The own package is disallowed first and
        // is also in the set, and uninstalled entries throw and are skipped.
        builder.addDisallowedApplication(selfPackage);
        for (Object element : (Iterable) packages) {
          String pkg = (String) element;
          try {
            builder.addDisallowedApplication(pkg);
          } catch (PackageManager.NameNotFoundException e) {
          }
        }
      } else {
        Intrinsics.checkNotNullExpressionValue(
            builder.addDisallowedApplication(selfPackage), "addDisallowedApplication(...)");
      }
    } else {
      // Mode "all": only this app is left out, so every other app goes through the tunnel.
      Intrinsics.checkNotNullExpressionValue(
          builder.addDisallowedApplication(selfPackage), "addDisallowedApplication(...)");
    }
  }

  /**
   * Rasterises any drawable to a fixed 96 by 96 ARGB bitmap and returns it PNG-encoded.
   */
  public static byte[] drawableToPng(Drawable drawable) throws IOException {
    Bitmap bitmap =
        Bitmap.createBitmap(
            96,
            96,
            Bitmap.Config.ARGB_8888);
    Intrinsics.checkNotNullExpressionValue(
        bitmap, "createBitmap(...)");
    // setBounds changes the drawable itself, so a shared drawable keeps these bounds afterwards.
    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    drawable.draw(new Canvas(bitmap));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] result;
    try {
      // PNG is lossless, so the quality of 100 has no effect. The bitmap is recycled right after
      // encoding and must not be used again.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
      bitmap.recycle();
      result = bos.toByteArray();
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        // On failure the stream is closed with the error attached and the error is rethrown.
        IoUtils.closeFinally(bos, e);
      }
    }

    bos.close();
    Intrinsics.checkNotNullExpressionValue(
        result, "use(...)");
    return result;
  }

  /**
   * Only the three mode strings pass. Any other value, null included, throws
   * IllegalArgumentException before preferences are touched. The own package is always stored with
   * the set. apply() updates the in-memory preferences at once, so the next applyPackageFilter
   * sees the change.
   */
  public static void setSplitMode(Context context, String mode, Set packages) {
    Intrinsics.checkNotNullParameter(context, "context");
    if (!SetsKt.setOf(new String[]{"all", "bypass", "only"}).contains(mode)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    context
        .getSharedPreferences(
            "fenmenex_split",
            Context.MODE_PRIVATE)
        .edit()
        .putString("mode", mode)
        .putStringSet("packages", SetsKt.plus(packages, context.getPackageName()))
        .apply();
  }
}
