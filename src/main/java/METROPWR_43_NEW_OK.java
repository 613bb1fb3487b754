import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

public class METROPWR_43_NEW_OK extends PApplet {

/*  misuratore di potenza diretta, riflessa, SWR e frequenza:
    i valori arrivano dalla porta seriale e vengono mostrati sul frontale.

   formato dei dati ricevuti:
   'A' frequenza, 'B' potenza diretta, 'C' SWR, 'D' potenza riflessa,
   ogni valore fatto di cifre e '.', 'V' chiude il pacchetto.
*/


Serial serial_port = null;
Button btn_serial_up;
Button btn_serial_dn;
Button btn_serial_connect;
Button btn_serial_disconnect;


String serial_list="";
int serial_list_index=0;
int num_serial_ports=0;                

PFont font1, font2, font3, font4, font5;
PImage img;   // immagine di background

float swr,dir,ref,frequency;
char rx_byte;
String [] volts={"","","",""};
String [] packet=volts;   // last complete packet, copied by serialEvent() for draw()
int volts_index=0;
boolean got_volts=false;

int time;
int wait=40;
int ledState = 0;





public void setup() 
{
  time = millis();             // partenza del programma per il lampeggio dei led
  font1 = loadFont("Gas-35.vlw");  // come si carica un font   
  font3 = loadFont("ArialUnicodeMS-10.vlw"); 
  font4 = loadFont("ArialUnicodeMS-12.vlw");   
  font2 = loadFont("Astronaut-31.vlw");
  font5 = loadFont("Segment14-30.vlw");  
  img = loadImage("frontale.png");
  image(img, 0, 0); 
  
  crea_tasti();
  set_com_port();
  
} 



public void draw() 
{  
  // The port selector and buttons are redrawn on every frame, whether or not a port is open.
  set_com_port();

   if(serial_port != null )
   {
      blink();               // fa lampeggiare i led
      fill(0, 255, 0);       // serial_connect_led connessione porta selezionata 
      ellipse(632,85, 15, 15);
                 
      fill(0, 255, 0);          // program start
      ellipse(668, 85, 15, 15);
      
      if(got_volts)
      {
        // The flag is cleared before drawing, so each complete packet is drawn once. Between
        // packets the meter keeps the last frame. The fields come from the copy of the last
        // complete packet, as the next packet may already be arriving into volts.
        got_volts=false;
        String [] fields=packet;
         fill(0);    // background del meter 
      rect(58, 67, 300, 218, 9);    
        voltage(1,fields[0]); // bytes per ogni voltaggio misurato
        voltage(2,fields[1]);
        voltage(3,fields[2]);
        voltage(4,fields[3]);
        
      }
      
      
      fill(255,0,0);
      rect(62, 185, 202, 3);
      fill(100);
      rect(190, 254, 160, 3);
      
      
      fill(0, 255, 0);
      ellipse(68,390,15,15);  
   }
}




public void blink() // fa lampeggiare i led senza bloccare il programma
{
   
    // The LEDs toggle only after at least wait (40 ms) since the last toggle, so draw() never has
    // to pause.
    if ((millis() - time) >= wait)
    {  // dopo che e passato il ritardo
       fill(255, 255, 255);
       ellipse(490, 170, 15, 15);  
       
       
        fill(255, 255, 255);
      ellipse(455, 170, 15, 15);  
    
      time = millis();
      if (ledState == 0) 
      {           // se il led è spento 
           fill(255, 255, 0);
           ellipse(703,85, 15, 15); 
           fill(0, 255, 0);
           ellipse(455,170, 15, 15); 
           fill(255, 0, 0); 
          ellipse(490,170, 15, 15);
          ledState = 1;
      } else            
      {
        ledState = 0;
        
        fill(255,255,255);
        
        ellipse(703,85,15,15);
               
        fill(255,255,255);
        ellipse(490,170,15,15);  
      }
      
    }
}


// display the data
public void voltage(int channel, String volts)
{
  String txt="";
  int y_pos=120;
  textFont(font3,18);  


  if(channel==1)
  {
    fill(255, 255, 255);
    textFont(font5);
    textSize(26); 
    text(volts,200,250);  
    
    
    
    // serialEvent() passes only fields that hold a number, so Float.valueOf does not throw here.
    frequency=Float.valueOf(volts);  // converte la stringa che contiene la frequenza in un valore float da confrontare
                                     
    if(frequency!=0)
    {
      fill(255, 0, 0);    // scrive on air acceso
      textFont(font1); 
      text("ON AIR",65,225);      
    
    } 
    else
    {
     fill(30,30,30);      
     textFont(font1); 
     text("ON AIR",65,225);
                 
    }
    
    
    
    
    fill(255);
    textFont(font2);

    // With no frequency the decimal points are drawn in black to hide them.
    if(frequency == 0) 
    {
       fill(0);
       text(".",211,253); 
       text(".",263,253); 
    } 
    
    if(frequency > 0 & frequency<=999999)
    {

       
      text(".",211,253);  
      text(".",263,253); 
       
       
    } else if(frequency >= 1000000 & frequency <= 9900000) 
    {
       text(".",229,253);  
       text(".",281,253); 
      
    }
    
    
    
    
  } else if(channel==2)  // direction
  {
    y_pos=120;
    fill(255, 255, 255);

  
    dir=Float.valueOf(volts);

    if(dir>=0.6f)
    {
      fill(255, 0, 0);
      ellipse(490,85, 15, 15); 
      fill(255, 255, 255);
      ellipse(738,85, 15, 15); 
    } else 
    {
      fill(255, 255, 0);
      ellipse(738,85, 15, 15); 
      fill(255, 255, 255);
      ellipse(490,85, 15, 15);     
    
    }

    fill(255); 

    // Values from 99.99 up are shown without the " W" suffix.
    if(dir>=99.99f)txt=volts;
    else
      txt=volts+" W";


    // Each power band is stretched over the full 202 px bar. For example, 50 W falls in 36..110:
    // map(50,36,110,0,202) = 14/74*202 ≈ 38 px. A value just past a band's top, such as 35.5,
    // maps past 202, and one above 4000 keeps its raw number; both are then limited to 0..202.
    if(dir>=0 & dir <36)
    {
      dir=map(dir,0,35,0,202);
      
    } else if(dir>=36 & dir <111)
    {
      dir=map(dir,36,110,0,202);

    } else if(dir>=111 & dir <251)
    {
      dir=map(dir,111,250,0,202);

    } else if(dir>=251 & dir <601)
    {
      dir=map(dir,251,600,0,202);

    } else if(dir>=601 & dir <1101)
    {
      dir=map(dir,601,1100,0,202);

    } else if(dir>=1101 & dir <=4000)
    {
      dir=map(dir,1101,4000,0,202);

    } 

    if(dir>=202) dir=202;
    // This limits the reflected bar value left over from the last channel 4 update.
    if(ref>=202) ref=202;

    if(dir<=0) dir=0;
    if(ref<=0) ref=0;

 
   // bar with border
    fill(50); 
    rect(62, 100, 202, 22);
    fill(255,255,255);
    rect(62, 100, dir, 22);    


  } else if(channel==3) // swr
  {
    y_pos=180;
    fill(255,255,255);
    txt=volts;
    swr=Float.valueOf(volts);
    
    
    
    
    
    if(swr>10) swr=10;
    if(swr<0) swr=0;
    
    
    // A value between 2.5 and 2.51 matches no branch, so the LEDs keep their previous colours.
    if(swr >= 0 & swr <= 2.5f)
    {
      fill(255,255,255);
      ellipse(527,85,15,15); // swr green led
      ellipse(456,85,15,15); // swr red led
      
    } else if(swr >= 2.51f & swr <= 3.5f)
    {
      fill(255,255,0);
      ellipse(527,85, 15, 15);    // swr amber led
      
    }  
    else if(swr >= 3.51f & swr <= 100)
    {
      fill(255,0,0);
      ellipse(527,85, 15, 15);    // swr red led
      
      
      fill(255,0,0);
      ellipse(456,85, 15, 15);    // swr red led      
    
    }  

    fill(50); 
    rect(62, 160, 202, 22);
    fill(255,255,0);
    // SWR 1..10 maps to 1..202 px. For example, SWR 2 gives 1 + 1/9*201 ≈ 23 px. Below 1 the
    // result drops under 1 and is set to 0, so the bar is empty.
    swr=map(swr,1,10,1,202);
    
    if(swr<1) swr=0;
    rect(62, 160, swr, 22);    


  } else if(channel==4) // riflessa
  {
    y_pos=150;
    fill(255,255,255);
    fill(255,255,255);
    textFont(font2); 
    ref=Float.valueOf(volts);

    if(ref>=99.99f) txt=volts; 
    else
      txt=volts + " W" ;

    // The reflected power uses its own bands, 0..50, 51..100 and 101..1500, each spread over 202
    // px. A value just past a band's top, such as 50.5, or above 1500 fills the bar.
    if(ref>=0 & ref<51)
    {      
      ref=map(ref,0,50,0,202);

    } else if(ref>=51 & ref<101)
    {
      ref=map(ref,51,100,0,202);

    } else if(ref>=101 & ref<=1500)
    {
      ref=map(ref,101,1500,0,202);

    }
    if(ref>=202) ref=202;
  
    fill(50); 
    rect(62, 130, 202, 22);
    fill(255);
    rect(62, 130, ref, 22);    

  } 

   textFont(font2);

   // y_pos 180 is set only by the SWR channel, so only that reading is drawn in yellow.
   if(y_pos==180)
   {
     fill(255,255,0);       // swr
     
   }
   else 
     fill(255,255,255);
   
    text(txt,266,y_pos);
    fill(255,255,255);
    textFont(font3);
    text("|SWR/POWER METER| ",247,83); 
    text("FREQUENCY",260,220); 
    text("MHz",325,250);

    fill(200);
    text("FWD",63,100); 
    text("REF",63,130);
    fill(250,255,0);

    text("SWR",63,160);

  } 
  



public void serialEvent(Serial port)
{
  while (port.available() > 0) 
  {
    rx_byte = port.readChar();

    // Each letter picks a slot and empties it, so a resent field replaces its old value instead of
    // appending to it.
    if (rx_byte =='A') 
    { 
      volts_index=0;
      volts[volts_index]="";
    } 
    else if (rx_byte =='B') 
    { 
      volts_index=1;
      volts[volts_index]="";
    } 
    else if (rx_byte =='C') 
    { 
      volts_index=2;
      volts[volts_index]="";
    }
     else if (rx_byte =='D') 
    { 
      volts_index=3;
      volts[volts_index]="";
    }
    
    
    // Only digits and '.' are kept. Any other byte, including the 'V' terminator, is dropped.
    if((rx_byte >= '0' && rx_byte <='9' )||rx_byte=='.')
    {
      volts[volts_index]+=rx_byte;
    }

    // A packet counts as complete only when 'V' arrives right after the 'D' field and all four
    // fields hold a number, so "A14.2B5.0C1.3D0.2V" sets the flag. A 'V' after any other field,
    // or with a field that is empty or not a number, such as "." or "1.2.3", is ignored.
    if(rx_byte=='V' && volts_index==3 && !Float.isNaN(parseFloat(volts[0])) &&
      !Float.isNaN(parseFloat(volts[1])) && !Float.isNaN(parseFloat(volts[2])) &&
      !Float.isNaN(parseFloat(volts[3])) )
    {
        packet=volts.clone();
        got_volts=true;
    }
  }
}










public void set_com_port()
{
    btn_serial_up.Draw();
    btn_serial_dn.Draw();
    btn_serial_connect.Draw();
    btn_serial_disconnect.Draw();
    
    
   DrawTextBox("",serial_list  , 210,  348, 40, 30);
}


public void crea_tasti() 
{
    btn_serial_dn = new Button("^"    ,   200, 385, 25, 20);
    btn_serial_up = new Button("v"  ,   230, 385, 25, 20);

    btn_serial_connect = new Button("ON",  110, 355, 40, 20);
    btn_serial_disconnect = new Button("OFF", 110, 385, 40, 20);


    // With no serial port the box stays empty. mousePressed() counts the ports again.
    if(Serial.list().length>0) serial_list=Serial.list()[serial_list_index]; // prima porta seriale disponibile
    num_serial_ports=Serial.list().length;        // numero di porte seriali disponibili
        
}






public void DrawTextBox(String title, String content, int x, int y, int w, int h)
{
   //box bkgnd
   fill  (60 );    // colore parte dentro le finestra grigio scuro
   
   
   rect(x-10, y+8, w+13, h-10, 7);  // contorno
     
   fill(200);            
   textFont(font3);
   textAlign(  LEFT  );
       
   textSize(10);
   text(title  , x, y,  w, 20);
       
   textSize(10);
   text(content  , x, y+14,  w, h);
}



class Button
{
   String label;
   float x, y, w, h;
   
   Button(String labelB, float xpos, float ypos, float widthB, float heightB)
   {
      label = labelB;

      x = xpos;
      y = ypos;
      w = widthB;
      h = heightB;
   }
    
   public void Draw() 
   {   
      fill(60);
      stroke(0);
      rect(x, y, w, h , 10);
      textAlign(CENTER, CENTER);
      
      fill(200);
      text(label, x + (w / 2), y + (h / 2));   
      
   }
   
   public boolean MouseIsOver() 
   {
      // The tests are strict, so a click exactly on the button edge does not count.
      if (mouseX > x && mouseX < (x + w) && mouseY > y && mouseY < y + h) return true;
      return false;
   }
}

public void mousePressed() 
{
  // The ports are counted on each click, as a device may be plugged in or out after startup: the
  // index is kept inside the current list, and the box shows the port that it points at.
  num_serial_ports=Serial.list().length;
  serial_list_index=max(0,min(serial_list_index,num_serial_ports-1));
  if(num_serial_ports>0) serial_list=Serial.list()[serial_list_index];

  // Together these two checks keep the index within 0..num_serial_ports-1.
  if(btn_serial_up.MouseIsOver() && serial_list_index>0) 
  {
    serial_list_index--;
    serial_list=Serial.list()[serial_list_index];
    
    
   }
    
  if(btn_serial_dn.MouseIsOver() && serial_list_index<(num_serial_ports-1) ) 
  {
    serial_list_index++;
    
    serial_list=Serial.list()[serial_list_index];  
       
  }
  
  if(btn_serial_connect.MouseIsOver() && (serial_port == null) && num_serial_ports>0) 
  {
    // A port opens only when none is open and there is one to open. The speed of 25000 baud has
    // to match what the meter sends.
    serial_port = new Serial(this, Serial.list()[serial_list_index], 25000);
    serial_port.write('A');     // avvia l'invio dei volts allo sketch 
    
    
      }
    
  // All LEDs are reset to white and the meter is blanked before the port is stopped. Setting it to
  // null stops draw() from updating.
  if(btn_serial_disconnect.MouseIsOver() && (serial_port != null) ) {

  fill(255,255,255);
   ellipse(68, 390, 15, 15);      
                                      // serial_disconnect_led connessione porta selezionata 

    
    fill(255, 255, 255);
    ellipse(490,85, 15, 15);
    
    fill(255, 255, 255);
    
    ellipse(490,170, 15, 15);
    
    fill(255, 255, 255);
    ellipse(455,170, 15, 15);

    fill(255, 255, 255);    // program start
    ellipse(632,85, 15, 15);    
    
    fill(255, 255, 255);          // program start
    ellipse(668, 85, 15, 15);
    
    
    fill(255, 255, 255);
    ellipse(703, 85, 15, 15);
    
    fill(255, 255, 255);
    ellipse(490, 170, 15, 15);
    
    fill(255, 255, 255);
    ellipse(526, 170, 15, 15);
    
    fill(255, 255, 0);    // svr led 
    ellipse(738,85, 15, 15);         
    

    
    
    fill(0);    // background del meter 
    rect(58, 67, 300, 218, 9);
    serial_port.stop();
    serial_port = null;        
  }
}
  public void settings() { size(800, 427); }

    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "METROPWR_43_NEW_OK" };
        if (passedArgs != null) {
          PApplet.main(concat(appletArgs, passedArgs));
        } else {
          PApplet.main(appletArgs);
        }
    }
}
