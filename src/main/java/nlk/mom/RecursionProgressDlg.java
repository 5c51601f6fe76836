package nlk.mom;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows the progress of a folder walk; Cancel cancels it. It is shown and hidden in the event
 * thread (a show from another thread makes that thread wait until it is closed), and a show that
 * comes after it was closed is ignored, so a walk that ends before its dialog appears does not
 * leave the dialog up.
 */
public class RecursionProgressDlg extends CoreDialog {
	private JProgressBar _bar;
	private JLabel _note = new JLabel( " " );
	private volatile boolean _closed = false;
	private final Object _lock = new Object();

	public RecursionProgressDlg( CoreWnd owner, final Cancelable target, String message, boolean modal, int maxProgress ) {
		super( owner, modal );
		setTitle( Mom.MOM_TXT );
		_bar = new JProgressBar( 0, Math.max( maxProgress, 1 ) );
		_bar.setIndeterminate( maxProgress <= 0 );
		JButton cancel = new JButton( MomMod.i18n( "cancel" ) );
		cancel.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) { target.cancel(); }
		} );
		JPanel south = new JPanel( new BorderLayout( 11, 0 ) );
		south.add( _note, BorderLayout.CENTER );
		south.add( cancel, BorderLayout.EAST );
		JPanel p = new JPanel( new BorderLayout( 0, 11 ) );
		p.setBorder( BorderFactory.createEmptyBorder( 11, 11, 11, 11 ) );
		p.add( new JLabel( message ), BorderLayout.NORTH );
		p.add( _bar, BorderLayout.CENTER );
		p.add( south, BorderLayout.SOUTH );
		setContentPane( p );
		setSize( 360, 130 );
		SysUtils.centerDialog( this );
	}

	public void updateProgress( final int current, final String note ) {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				_bar.setValue( current );
				_note.setText( note );
			}
		} );
	}

	public void setVisible( final boolean b ) {
		if( !b ) close();
		if( SwingUtilities.isEventDispatchThread() ) {
			if( !b || !_closed ) super.setVisible( b );
			return;
		}
		SwingUtilities.invokeLater( new Runnable() {
			public void run() { setVisible( b ); }
		} );
		// another thread waits for the close, not for the event thread (which a Cancel may hold)
		synchronized( _lock ) {
			while( b && !_closed )
				try { _lock.wait(); } catch( InterruptedException e ) { return; }
		}
	}

	private void close() {
		synchronized( _lock ) {
			_closed = true;
			_lock.notifyAll();
		}
	}
}
