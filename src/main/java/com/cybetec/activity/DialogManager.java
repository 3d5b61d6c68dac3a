/*
 * Builds and shows small modal dialogs from layout resources. BaseDialog holds the activity, the
 * click listener and one lazily built Dialog. Its show methods create the dialog on first use,
 * show it only when it is not already showing, and then size it to the given width with content
 * height. Subclasses supply the layout and wire the views in initView, using
 * setButtonClickListener for the positive and negative actions. CommonDialog fills the common
 * layout with a message and either one button or a two-button ask row, and the two static helpers
 * build a fresh CommonDialog on every call.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroren.net.R;

public final class DialogManager
{
    /**
     * Styles for CommonDialog: SIMPLE wires one confirm button, ASK wires the positive/negative
     * row; any other value leaves no buttons wired.
     */
    public static final int DIALOG_STYLE_SIMPLE = 1;
    public static final int DIALOG_STYLE_ASK = 2;

    
    private static final int DEFAULT_DIALOG_STYLE_ID = R.style.dialog;
    /**
     * Both creation paths pass the negation to setCanceledOnTouchOutside, so a touch outside never
     * closes the dialog.
     */
    private static final boolean KEPT_ON_TOUCH_OUTSIDE = true;
    
    private DialogManager()
    {}
    
    /**
     * Marker: a BaseDialog subclass that implements it gets a system-alert window type, which
     * needs the system-alert-window permission.
     */
    public static interface ISystemDialog
    {}
    
    /**
     * Each method returns true to let the dialog dismiss and false to keep it open.
     */
    public static interface OnAlertDialogClickListener
    {
        public boolean onPositiveButtonClick();
        
        public boolean onNegativeButtonClick();
    }
    
    public static abstract class BaseDialog
    {
        protected Activity mActivity;
        protected OnAlertDialogClickListener mListener;
        protected Dialog mDialog;
        
        public BaseDialog( Activity activity, OnAlertDialogClickListener listener )
        {
            mActivity = activity;
            mListener = listener;
        }
        
        public void showWrapDialog()
        {
            showDialog( LayoutParams.WRAP_CONTENT );
        }
        
        public void showWrapCannotCancelDialog()
        {
            showCannotCancelDialog( LayoutParams.WRAP_CONTENT );
        }
        
        public void showFillDialog()
        {
            showDialog( LayoutParams.MATCH_PARENT );
        }
        
        /**
         * The dialog is built once and reused; if showCannotCancelDialog built it first, it stays
         * non-cancelable here too.
         */
        public void showDialog( int width )
        {
            if ( mDialog == null )
            {
                createDialog();
            }
            
            if ( !mDialog.isShowing() )
            {
                mDialog.show();
                mDialog.getWindow().setLayout( width, LayoutParams.WRAP_CONTENT );
            }
        }
        
        /**
         * Like showDialog, but the first build also blocks the back key; an already built dialog
         * keeps whatever setting it was created with.
         */
        public void showCannotCancelDialog( int width )
        {
            if ( mDialog == null )
            {
                createCannotCancelDialog();
            }
            
            if ( !mDialog.isShowing() )
            {
                mDialog.show();
                mDialog.getWindow().setLayout( width, LayoutParams.WRAP_CONTENT );
            }
        }
        
        protected void setButtonClickListener( TextView... buttons )
        {
            if ( buttons == null || buttons.length == 0 )
            {
                return;
            }
            
            // The first button is positive and the second negative; extra buttons get no listener.
            // With no listener, either button just dismisses.
            if ( buttons.length >= 1 )
            {
                buttons[0].setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if ( mListener == null || mListener.onPositiveButtonClick() )
                        {
                            mDialog.dismiss();
                        }
                    }
                });
            }
            
            if ( buttons.length >= 2 )
            {
                buttons[1].setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if ( mListener == null || mListener.onNegativeButtonClick() )
                        {
                            mDialog.dismiss();
                        }
                    }
                });
            }
        }
        
        protected Dialog createDialog()
        {
            View root = LayoutInflater.from( mActivity ).inflate( getDialogLayoutResId(), null );
            mDialog = new Dialog( mActivity, DEFAULT_DIALOG_STYLE_ID );
            mDialog.setContentView( root );
            mDialog.setCanceledOnTouchOutside( !KEPT_ON_TOUCH_OUTSIDE );
            if ( this instanceof ISystemDialog )
            {
                mDialog.getWindow().setType( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT );
            }
            initView( root );
            return mDialog;
        }
        
        protected Dialog createCannotCancelDialog()
        {
            View root = LayoutInflater.from( mActivity ).inflate( getDialogLayoutResId(), null );
            mDialog = new Dialog( mActivity, DEFAULT_DIALOG_STYLE_ID );
            mDialog.setContentView( root );
            mDialog.setCanceledOnTouchOutside( !KEPT_ON_TOUCH_OUTSIDE );
            // Unlike createDialog, the back key cannot cancel this variant either.
            mDialog.setCancelable( false );
            if ( this instanceof ISystemDialog )
            {
                mDialog.getWindow().setType( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT );
            }
            initView( root );
            return mDialog;
        }
        
        protected abstract int getDialogLayoutResId();
        
        protected abstract void initView( View root );
    }
    
    public static class CommonDialog extends BaseDialog
    {
        private int mStyle;
        private String mMessage;

        
        public CommonDialog( Activity activity, int style, String message, OnAlertDialogClickListener listener )
        {
            super( activity, listener );
            mMessage = message;
            mStyle = style;
        }
        
        @Override
        protected int getDialogLayoutResId()
        {
            return R.layout.layout_dialog_common;
        }
        
        @Override
        protected void initView( View root )
        {
            TextView message = (TextView) root.findViewById( R.id.tv_dialog_message );
            TextView simplePositive = (TextView) root.findViewById( R.id.tv_dialog_simple_positive );
            // SIMPLE keeps the single positive button; ASK hides it and reveals the two-button
            // row, passing positive first to match setButtonClickListener's order.
            if ( mStyle == DialogManager.DIALOG_STYLE_SIMPLE )
            {
                setButtonClickListener( simplePositive );
            }
            else if ( mStyle == DialogManager.DIALOG_STYLE_ASK )
            {
                simplePositive.setVisibility( View.GONE );
                LinearLayout layout = (LinearLayout) root.findViewById( R.id.ll_dialog_ask );
                layout.setVisibility( View.VISIBLE );
                TextView askNegative = (TextView) root.findViewById( R.id.tv_dialog_ask_negative );
                TextView askPositive = (TextView) root.findViewById( R.id.tv_dialog_ask_positive );
                setButtonClickListener( askPositive, askNegative );
            }
            message.setText( mMessage );
        }
    }
    
    public static final void showCommonDialog( Activity activity, int style, String message, OnAlertDialogClickListener listener )
    {
        // Each call builds and shows a new dialog, so repeated calls stack separate dialogs.
        new CommonDialog( activity, style, message, listener ).showWrapDialog();
    }
    
    public static final void showCannotCancelDialog( Activity activity, int style, String message, OnAlertDialogClickListener listener )
    {
        new CommonDialog( activity, style, message, listener ).showWrapCannotCancelDialog();
    }
}
