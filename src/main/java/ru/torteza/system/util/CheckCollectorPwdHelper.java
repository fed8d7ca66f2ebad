package ru.torteza.system.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CollectorPasswordPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.ModuleHelper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.ServerUser;

public class CheckCollectorPwdHelper {
  private static final int MAX_ATTEMPS = 5;

  private static boolean cancel = false; // флаг отмены
  private static boolean timeout = false; // флаг таймаута
  private static boolean passwordSet = false; // признак того что пароль задан
  private static boolean correctPassword = false; // флаг правильности пароля
  private static ServerUser serverUser = null; // серверный пользователь, чей пароль определили
  private static final Logger log = Logger.getLogger( "maintenance" );

  public static void checkPassword(final ApplicationContext context, final Runnable nextListener, final int attemp) {
    cancel = false;
    timeout = false;
    correctPassword = false;
    serverUser = null;
    passwordSet = checkCollectorPwdSet();
    if (passwordSet) {
      // пароль задан, необходимо показать панель для ввода пароля
      if (attemp == 0) {
        log.info( "Пароль инкассатора задан, показываю экран для ввода пароля" );
      }
      try {
        CustomPanel cp = ComponentFactory.getInstance().createDialogPanel( "panel.collector.password" );
        if (cp != null) {
          if (cp instanceof CollectorPasswordPanel) {
            ((CollectorPasswordPanel)cp).setFailAttemp( attemp != 0  );
          }
          // можно показать панель и дождаться ввода пароля
          CustomPopupDialog dialog = new CustomPopupDialog( cp, 20, UserCase.Timeout );
          dialog.addListener( new CustomDialogListener() {
            @Override
            public void onClose(Object data) {
              if (data instanceof String) {
                // строка - это введённый пароль
                log.info( "Проверяем введённый пароль" );
                String inputPwd = getMd5( (String)data );
                serverUser = getServerUser( inputPwd );
                if ((serverUser != null) || (checkPwdPoint( inputPwd ))) {
                  // найден серверный пользователь, чей пароль ввели или ввели пароль точки
                  correctPassword = true;
                  log.info( "Пароль верный" );
                } else {
                  // не найден серверный пользователь, чей пароль ввели
                  log.info( "Пароль неверный" );
                  // осталось попыток, показываем опять экран ввода пароля
                  if (attemp < MAX_ATTEMPS-1) {
                    checkPassword( context, nextListener, attemp+1 );
                    return;
                  }
                }
              } else if (UserCase.Timeout.equals( data  )) {
                // таймаут на экране, отменяем
                log.info( "Истек таймаут на экране ввода пароля инкассатора" );
                timeout = true;
              } else {
                // нажата кнопка Cancel на экране ввода пароля
                log.info( "Отмена на экране ввода пароля инкассатора" );
                cancel = true;
              }
              ModuleHelper.invoke( nextListener );
            }
          });
          UserAction.getInstance().update();
          context.showDialog( dialog );
          return;
        }
        // не удалось получить панель для ввода пароля
        passwordSet = false;
      } catch (Exception ex) {
        // не удалось получить панель для ввода пароля
        log.error( ex );
        passwordSet = false;
      }
    } else {
      log.info( "Пароль инкассатора не задан" );
    }
    ModuleHelper.invoke( nextListener );
  }

  /**
   * Проверка, заполнены ли пароли хоть у одного пользователя
   */ 
  private static boolean checkPwdServerUsers() {
    ServerUser [] users = null;
    try {
      users = ReferenceManager.getInstance().getServerUsers();
    } catch (ReferenceException ex) {
      return false;
    }
    if ((users != null) && (users.length > 0)) {
      for (ServerUser su: users) {
        if ((su.getCollectorPassword() != null) && (!su.getCollectorPassword().trim().isEmpty())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Метод проверки инкассаторского пароля в справочнике точки
   * @param password - (md5) если null, то только проверяет, что пароль задан.
   */ 
  public static boolean checkPwdPoint(String password) {
    try {
      String pwd = ReferenceManager.getInstance().getPoint().getCollectorPassword();
      if ((pwd == null) || (pwd.trim().isEmpty())) {
        return false;
      }
      if ((password != null) && (!pwd.equals(password))) {
        return false;
      } else {
        return true;
      } 
    } catch (ReferenceException ex) {
      return false;
    }
  }

  /**
   * Проверка, заполнены ли пароли или в справочнике точки или у серверных пользователей
   */ 
  public static boolean checkCollectorPwdSet() {
    return (checkPwdServerUsers() || checkPwdPoint( null ));
  }

  /**
   * Получаем серверного пользователя, чей пароль совпадает с переданным
   */ 
  public static ServerUser getServerUser(String password) {
    ServerUser [] users = null;
    try {
      users = ReferenceManager.getInstance().getServerUsers();
    } catch (ReferenceException ex) {
      return null;
    }
    if ((users != null) && (users.length > 0)) {
      for (ServerUser su: users) {
        if ((su.getCollectorPassword() != null)
            && (su.getCollectorPassword().equals( password ))) {
          return su;
        }
      }
    }
    return null;
  }

  private static String getMd5(String source) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      byte[] result = md.digest(source.getBytes());
      StringBuilder sb = new StringBuilder();
      for(byte bt : result) {
        sb.append(String.format("%02x", bt & 255));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException ex) {
        // do nothing
    }
    return null;
  }

  public static boolean isCancel() {
    return cancel;
  }

  public static boolean isTimeout() {
    return timeout;
  }

  public static boolean isCorrectPassword() {
    return correctPassword;
  }

  public static ServerUser getServerUser() {
    return serverUser;
  }

  public static boolean isPasswordSet() {
    return passwordSet;
  }
}
